/*
 * Carries a track's display name and its audio URL or path between the player's methods.
 */
package galvetor.com;

/**
 * A track as the player handles it: the name it shows and where the audio is.
 */
final class AudioItem {
    final String name;
    final String url;

    AudioItem(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
