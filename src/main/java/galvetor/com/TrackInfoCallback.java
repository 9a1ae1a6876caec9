/*
 * One-method callback through which a track's metadata lookup reports its result.
 */
package galvetor.com;

/**
 * Receives a track's metadata on the main thread; null when the file says nothing of itself.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata metadata);
}
