/*
 * Immutable holder for three text fields read from a track, each set once in the constructor.
 */
package galvetor.com;

/**
 * What a track's file says of itself; a field it does not say is null.
 */
final class TrackMetadata {
    final String title;
    final String artist;
    final String album;

    TrackMetadata(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
