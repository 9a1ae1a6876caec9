/*
 * A plain mutable record of one cached audio file, whose public fields its users write directly
 * with no checks or locking.
 */
package galvetor.com;

/**
 * One entry of an AudioCacheMap: where the audio file of a URI is (or will be) stored, whether
 * that copy is kept, the download progress and the entry's status.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean kept;
    public int progress;
    public CacheStatus status = CacheStatus.READY;

    /** An item that stands for no entry. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
