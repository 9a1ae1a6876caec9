/*
 * Every call is keyed by the audio's source URI. The calls download or delete the cached copy,
 * query its entry, path and name, and set its kept flag, progress and status, and StatusListener
 * is told of status changes.
 */
package galvetor.com;

import android.app.PendingIntent;

/**
 * What a bound client of the audio cache may call.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean downloadFile(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemName(String fromUri);

    String getCacheDirectory();

    void setItemKept(String fromUri, boolean kept);

    void setItemProgress(String uri, int progress);

    void setItemProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String uri, CacheItem.CacheStatus status);
}
