/*
 * Keeps a map of audio items keyed by source URI for the current cache file, and drives helper
 * services that download audio, save the map and load it. It turns their local broadcasts back
 * into item status changes and its own AudioCache broadcasts. Commands arrive through
 * onStartCommand or the AudioCacheApi methods: downloads go to FileDownloader, saves to
 * AudioCacheSaver and loads to AudioCacheLoader. The inner receivers registered in onCreate handle
 * the results against the same shared state. currentCache and currentFilename name the active map,
 * while a static registry lets a map be found by file name, since the saver and loader intents
 * carry only that name. A counter of started downloads keeps one foreground notification up; when
 * the last download ends, the map is saved if anything changed since the last successful save, and
 * the notification is removed.
 */
package galvetor.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi query delegates to currentCache. Once onDestroy has cleared it, queries fall
 * back to an empty item, false or an empty string, and setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so every instance of the service in the process shares it. It stays null until
     * registerCacheMap first runs, which is why getCacheMap and the loader receiver check it for
     * null. Keys are cache file names, and values are the maps registered under them.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Name of the cache file the active map belongs to, empty until setCurrentFile runs.
     * SAVE_CACHE and LOAD_CACHE fall back to it when no name is given, and each download carries
     * it. The downloader receiver compares against it to decide whether a result belongs to the
     * active cache.
     */
    String currentFilename = "";
    /**
     * Given to every map this service creates or adopts. A successful deletion becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast whose message names the target path.
     * It is declared above currentCache because field initializers run in textual order.
     * currentCache's initializer passes this field, which would otherwise still be null.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toUri, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toUri);
                return;
            }
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toUri));
        }
    };
    /**
     * Built with the default size when the instance is constructed, before onCreate, so no status
     * listener is attached yet; onCreate attaches it. onDestroy sets this field to null, and the
     * public accessors check for that.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A load waiting for a save to finish. When it is non-empty, the saver receiver starts a
     * loader for it after a matching save result and then clears it. startLoader also clears it
     * when it starts that same file.
     */
    private String pendingLoadFilename = "";
    /**
     * Names of the save and the load in progress, empty when none runs. startSaver and startLoader
     * skip a request for the name already in progress. The saver receiver ignores results for any
     * other name, as the loader receiver does for cancel and failure results. Starting a save or
     * load of a different name replaces the value, so results of the earlier one no longer match
     * and are dropped.
     */
    private String savingFilename, loadingFilename;
    /**
     * Count of download notifications shown and not yet finished. It is raised only in
     * showForegroundNotification and lowered when a download is skipped, completes, is cancelled
     * or fails. Each lowering clamps at zero, and reaching zero saves the map if it changed and
     * stops the foreground state. Example: two downloads raise it to 2. The first DOWNLOADED
     * lowers it to 1 and the notification stays; the second lowers it to 0, and the save and stop
     * run.
     */
    private int activeDownloads;
    /**
     * hasChangedSinceSave compares these two. lastActivityTime moves on every item status change
     * and after a load; lastSavedTime moves only when a matching save succeeds, to the time that
     * save started. Example: a change at 1000 ms and a save started at 1500 ms that reports SAVED
     * set lastSavedTime to 1500, so nothing counts as changed. A change at 1600 ms during that
     * save still counts.
     */
    private long lastActivityTime, lastSavedTime;
    /** When the save in savingFilename started; its SAVED result counts changes up to then. */
    private long savingStartTime;
    /**
     * URIs handed to the downloader and not yet finished. The set is created on first add and set
     * back to null whenever its last entry is removed, so every reader checks for null. Because it
     * is a set, adding the same URI twice keeps one entry.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional second listener. The status listener below forwards each change to it after
     * broadcasting, when it is not null.
     */
    private AudioCacheApi.StatusListener externalListener;

    /**
     * Attached to every map this service makes current. Stamping lastActivityTime here is what
     * makes hasChangedSinceSave report unsaved changes after any status update. The STATUS_CHANGE
     * broadcast carries the enum name and the source URI.
     */
    private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            lastActivityTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();
            statusIntent.setAction("galvetor.com.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("galvetor.com.extra.STATUS", status.name());
            statusIntent.putExtra("galvetor.com.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(statusIntent);

            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind call.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before any status change,
        // because the status listener and every broadcast helper use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The id audio_cache is the one the
        // download notification builder uses. The channel is kept quiet: low importance, no badge,
        // lights or vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the static EMPTY map is swapped for a fresh one before the status listener
        // is attached below, so the listener is not set on the shared EMPTY instance here.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }

        this.currentCache.statusListener = statusChangeListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters and
        // nulls it. All four filters require CATEGORY_DEFAULT, so only broadcasts that add that
        // category reach them. This one takes the downloader's downloading, progress, completion,
        // cancel and error results.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("galvetor.com.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("galvetor.com.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("galvetor.com.FileDownloader.broadcast.PROGRESS");
            filter.addAction("galvetor.com.FileDownloader.broadcast.CANCELLED");
            filter.addAction("galvetor.com.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("galvetor.com.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("galvetor.com.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("galvetor.com.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            // No save is in progress yet; the same reset happens when this receiver is
            // unregistered.
            this.savingFilename = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("galvetor.com.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("galvetor.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("galvetor.com.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("galvetor.com.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFilename = "";
        }

        // Results of AudioCacheUpdater, which the downloader receiver starts for downloads that
        // belong to a cache file other than the current one.
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("galvetor.com.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("galvetor.com.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("galvetor.com.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so this instance never sees the result of the final
        // save started below. savingFilename is cleared before that save, so a save of the same
        // file that is still running does not make startSaver skip it.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs while currentCache is still set. startSaver registers the map under
        // currentFilename, so the map stays reachable through the registry after this instance
        // lets go of it.
        saveCurrentIfChanged();

        if (this.currentCache != null) {
            // Listeners are detached so that later changes to this map, which may still sit in the
            // registry, no longer call into this destroyed service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }

        this.currentCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // Every command returns START_NOT_STICKY, so if the system kills the service it is not
        // restarted unless new commands arrive.
        String action = i.getAction();
        boolean onlyIfChanged = false;
        // START and SET_ITEM do nothing beyond starting the service, which runs onCreate on the
        // first start.
        if (action.equals("galvetor.com.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("galvetor.com.AudioCache.action.SAVE_CACHE")) {
            String filename = i.getStringExtra("galvetor.com.extra.FILENAME");
            // An empty or missing name falls back to the current file. If both are empty,
            // startSaver gets an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            onlyIfChanged = i.getBooleanExtra("galvetor.com.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when no status change happened after
            // the start of the last successful save.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("galvetor.com.AudioCache.action.LOAD_CACHE")) {
            String filename = i.getStringExtra("galvetor.com.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // As with saving, an empty name after the fallback makes startLoader do nothing.
            startLoader(filename);
        }
        else if (action.equals("galvetor.com.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("galvetor.com.AudioCache.action.DOWNLOAD")) {
            String fromUri = i.getStringExtra("galvetor.com.extra.FROM_URI");
            boolean overwrite = i.getBooleanExtra("galvetor.com.extra.OVERWRITE", false);
            boolean autoPlay = i.getBooleanExtra("galvetor.com.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = i.getParcelableExtra("galvetor.com.extra.AUTOPLAY_INTENT");
            // The autoplay PendingIntent, if present, travels with the download request. It is
            // sent when the completion broadcast comes back with autoplay set.
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("galvetor.com.AudioCache.action.DELETE")) {
            String fromUri = i.getStringExtra("galvetor.com.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent i) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public boolean downloadFile(String fromUri) {
        // Plain download: no overwrite and no autoplay.
        return this.download(fromUri, false, false, null);
    }

    public boolean deleteCachedFile(String fromUri) {
        AudioCacheMap cacheMap = this.currentCache;
        // Nothing happens without a current map, a non-empty URI and network connectivity, even
        // though the deletion itself is local. The result is true once the item is cached, whether
        // or not a file gets removed. The actual deletion runs later in FileDeleteTask.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isConnected()) {
            boolean wasKept = cacheMap.isCached(fromUri);
            if (wasKept) {
                String toUri = cacheMap.getItemPath(fromUri);
                if (toUri != null && toUri.length() > 0) {
                    File file = new File(toUri);
                    if (file.exists()) {
                        // On success the item goes back to READY, no longer kept, and DELETED is
                        // broadcast. On failure an ERROR broadcast names the path.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean result) {
                                if (result) {
                                    // No map is current once the service is destroyed.
                                    if (currentCache != null) {
                                        currentCache.setKept(fromUri, false);
                                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    }
                                    broadcastDeleted(fromUri, toUri);
                                }
                                else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toUri));
                                }
                            }
                        });
                        deleteTask.execute(toUri);
                    }
                    else {
                        // The file is already gone, so the entry is reset at once and no broadcast
                        // is sent.
                        currentCache.setKept(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public CacheItem getCacheItem(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(fromUri);
        }
        else {
            return CacheItem.empty();
        }
    }

    public boolean hasItem(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.hasItem(fromUri);
        }
        else {
          return false;
        }
    }

    public boolean isCached(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.isCached(fromUri);
        }
        else {
          return false;
        }
    }

    public String getItemPath(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getItemPath(fromUri);
        }
        else {
            return "";
        }
    }

    public String getItemName(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getItemName(fromUri);
        }
        else {
            return "";
        }
    }

    public String getCacheDirectory() {
        if (this.currentCache != null) {
            return this.currentCache.getDirectory();
        }
        else {
          return "";
        }
    }

    public void setItemKept(String fromUri, boolean kept) {
        if (this.currentCache != null) {
            this.currentCache.setKept(fromUri, kept);
        }
    }

    public void setItemProgress(String uri, int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(uri, progress);
        }
    }

    public void setItemProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setProgressAndStatus(uri, progress, status);
        }
    }

    public void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(uri, status);
        }
    }

    /**
     * Size argument for every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * When no map is registered under filename, a fresh empty map becomes current, is registered
     * under that name, and a loader is started for it. The previous current map is then dropped
     * without merging, even when mergeCurrent is true. When a map is registered, it takes this
     * service's listeners. If mergeCurrent is set and it differs from the current map, mergeFrom
     * is called on it with the current map before it replaces that map.
     */
    final void setCurrentFile(String filename, boolean mergeCurrent) {
        AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
        if (newCache == null) {
            this.currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            this.currentCache.statusListener = statusChangeListener;
            AudioCacheService.registerCacheMap(filename, this.currentCache);
            startLoader(filename);
        }
        else {
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusChangeListener;
            if (mergeCurrent && this.currentCache != null && newCache != this.currentCache) {
                newCache.mergeFrom(this.currentCache);
            }
            this.currentCache = newCache;
        }

        this.currentFilename = filename;
    }

    final void saveCache(String filename) {
        // Saves the current map under any name. Once the save starts, startSaver has registered
        // the map under that name, so getCacheMap for that name returns this map.
        startSaver(filename, this.currentCache);
    }

    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(this.currentFilename, this.currentCache);
        }
    }

    /**
     * The comparison is strictly greater, so a change stamped in the same millisecond as the start
     * of the last successful save counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return this.lastActivityTime > this.lastSavedTime;
    }

    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        return (this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri));
    }

    /**
     * Returns silently for an empty name, a null map, or a name already being saved. The map is
     * registered before the saver starts because the intent carries only the file name.
     * ContextCompat starts it as a foreground service from Android O on and as a plain service
     * before that.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(this.savingFilename)) {
                    Intent cacheSaver = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.registerCacheMap(filename, cacheMap);
                    cacheSaver.putExtra("galvetor.com.extra.FILENAME", filename);
                    this.savingFilename = filename;
                    this.savingStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, cacheSaver);
                }
            }
        }
    }

    /**
     * Follows the same one-at-a-time rule as startSaver, keyed on loadingFilename, but starts a
     * plain service. A waiting pendingLoadFilename for the same file is cleared because this load
     * now covers it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFilename)) {
                Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
                cacheLoader.putExtra("galvetor.com.extra.FILENAME", filename);
                this.loadingFilename = filename;
                this.startService(cacheLoader);
                if (filename.equals(this.pendingLoadFilename)) {
                    this.pendingLoadFilename = "";
                }
            }
        }
    }

    // flags the given cache file as not found in the preferences
    private static void markNotFound(Context context, String filename) {
        // apply writes the preferences file asynchronously. The key is the cache file name with
        // the prefix notfound_, and this class only writes the flag.
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * One builder is created lazily and reused, so content text and progress set by one caller
     * stay on it until another caller sets them again. The channel id matches the channel made in
     * onCreate. Ongoing keeps the notification from being swiped away, and alert-once keeps
     * progress updates silent.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * A URI that is already pending returns true without showing the notification again or raising
     * the counter. Otherwise the foreground notification is shown before the input is checked, and
     * taken back when no download starts.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        else {
            Notification n = getDownloadNotificationBuilder()
                    .setContentText("")
                    .build();

            // From here on, each return path either starts a download, whose results later lower
            // the counter, or calls hideForegroundNotification. Either way the increment made here
            // is balanced.
            showForegroundNotification(n);
        }

        if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
            String toUri;
            // Without overwrite, a cached item whose file still exists short-circuits to READY and
            // ALREADY_IN_CACHE. A cached item whose file is gone falls through and is downloaded
            // again.
            if (!overwrite && this.currentCache.isCached(fromUri)) {
                toUri = this.currentCache.getItemPath(fromUri);
                File dest = new File(toUri);
                if (dest.exists()) {
                    // already exists - skip download
                    this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    // broadcast that it is already cached
                    broadcastAlreadyInCache(fromUri, toUri);
                    hideForegroundNotification();
                    return true;
                }
                // otherwise download and overwrite
            }

            // skip if not connected
            if (!ConnectivityChecker.isConnected()) {
              hideForegroundNotification();
              return false;
            }

            // QUEUED is set before the downloader starts. The downloader receiver later moves it
            // to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
            this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

            File dir = new File(this.currentCache.getDirectory());
            // The directory is created if it is missing; mkdirs leaves an existing one as it is.
            dir.mkdirs();

            // A temporary path is recorded on the item first, and TO_PATH is then read back
            // through getItemPath. The downloader therefore writes to whatever path the map
            // reports after setTempPath.
            toUri = this.currentCache.createTempPath(fromUri);
            this.currentCache.setTempPath(fromUri, toUri);

            Intent downloader = new Intent(this, FileDownloader.class);
            downloader.putExtra("galvetor.com.extra.FROM_URI", fromUri);
            downloader.putExtra("galvetor.com.extra.TO_PATH", this.currentCache.getItemPath(fromUri));
            downloader.putExtra("galvetor.com.extra.ACCEPT_HEADER", "audio/*");
            downloader.putExtra("galvetor.com.extra.AUTOPLAY", autoPlay);
            // The cache file name lets the downloader receiver tell whether a result belongs to
            // the current map or must be handed to AudioCacheUpdater for another file.
            downloader.putExtra("galvetor.com.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            downloader.putExtra("galvetor.com.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoPlayIntent != null) {
              downloader.putExtra("galvetor.com.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }

            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            downloader.putStringArrayListExtra("galvetor.com.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            // The overwrite argument only decides whether the cached-file shortcut above is
            // skipped; the downloader is always given false.
            downloader.putExtra("galvetor.com.extra.OVERWRITE", false);

            this.startService(downloader);
            // Marking the URI pending is what lets later completion, cancel and error results for
            // it lower activeDownloads.
            addPendingDownload(fromUri);
            return true;
        } else {
            hideForegroundNotification();
            return false;
        }
    }

    private void showForegroundNotification(Notification n) {
        this.activeDownloads++;
        // Every call reuses the same notification id, so repeated downloads update one foreground
        // notification instead of adding more.
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Lowers activeDownloads again for a download that does not start; the last one saves the cache
     * if changed and removes the notification, as a finished download does.
     */
    private void hideForegroundNotification() {
        this.activeDownloads--;
        // Clamping at zero keeps an extra decrement from leaving the counter negative.
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /**
     * An empty name is ignored, and a null map removes the entry. This also keeps null values out
     * of the ConcurrentHashMap, which rejects them.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                cacheRegistry.put(filename, map);
            }
            else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or when no map has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            map = cacheRegistry.get(filename);
        }
        return map;
    }

    private void broadcastAlreadyInCache(String fromUri, String toUri) {
        Intent cachedIntent = new Intent();
        cachedIntent.setAction("galvetor.com.AudioCache.broadcast.ALREADY_IN_CACHE");
        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cachedIntent.putExtra("galvetor.com.extra.FROM_URI", fromUri);
        cachedIntent.putExtra("galvetor.com.extra.TO_PATH", toUri);
        broadcastManager.sendBroadcast(cachedIntent);
    }

    /**
     * For one URI this can be sent twice: once by the downloader receiver, and again when
     * AudioCacheUpdater reports SAVED for a download tied to another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toUri) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("galvetor.com.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("galvetor.com.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("galvetor.com.extra.TO_PATH", toUri);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(String fromUri, String toUri) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("galvetor.com.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("galvetor.com.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("galvetor.com.extra.TO_PATH", toUri);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures that carry no details.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("galvetor.com.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("galvetor.com.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * In the delete paths the filename parameter receives the source URI, so FILE holds that URI
     * there.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("galvetor.com.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("galvetor.com.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("galvetor.com.extra.FILE", filename);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * LOADED carries the loaded file name, which in the merge path differs from currentFilename.
     */
    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("galvetor.com.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("galvetor.com.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Save and load cancellation share this broadcast, so listeners can tell them apart only by
     * the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("galvetor.com.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("galvetor.com.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelIntent);
    }

    /**
     * Handles a result when its cache file is the current one, or when the current map already
     * holds the URI. currentCache is not null-checked here. It stays set as long as this receiver
     * is registered, because onDestroy unregisters the receiver before clearing the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent receiverIntent) {
            String action = receiverIntent.getAction();
            String fromUri, toUri, cacheFilename;
            boolean autoPlay, isCurrent;

            cacheFilename = receiverIntent.getStringExtra("galvetor.com.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while file A was current reports A. If B has since
            // become current, isCurrent is false, and the result is handled only if B's map also
            // holds the URI.
            isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("galvetor.com.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = receiverIntent.getStringExtra("galvetor.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        toUri = receiverIntent.getStringExtra("galvetor.com.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // A URI not yet pending becomes pending here without raising
                        // activeDownloads; re-adding one already pending leaves the set unchanged.
                        addPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("galvetor.com.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("galvetor.com.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("galvetor.com.extra.TO_PATH", toUri);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            else if ("galvetor.com.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = receiverIntent.getStringExtra("galvetor.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        toUri = receiverIntent.getStringExtra("galvetor.com.extra.TO_PATH");
                        autoPlay = receiverIntent.getBooleanExtra("galvetor.com.extra.AUTOPLAY", false);

                        currentCache.setKept(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // The autoplay intent is sent once the file is in place; a cancelled
                        // PendingIntent is ignored.
                        if (autoPlay) {
                            PendingIntent pi = receiverIntent.getParcelableExtra("galvetor.com.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This is read before the URI is removed from the set below. A result for
                        // the current file lowers the counter even if the URI was never pending.
                        boolean isPendingDownload = (isCurrent || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast success
                        broadcastDownloaded(fromUri, toUri);

                        if (isPendingDownload) {
                          activeDownloads--;

                          if (activeDownloads <= 0) {
                              activeDownloads = 0;
                              saveCurrentIfChanged();
                              stopForeground(true);
                          }
                        }
                    }

                    // For another cache file, the result is passed to AudioCacheUpdater with the
                    // original extras plus the file name, key and path. If the URI is still
                    // pending because the current map did not hold it, the updater's result lowers
                    // activeDownloads. Otherwise the counter was already lowered above.
                    if (!isCurrent) {
                        toUri = receiverIntent.getStringExtra("galvetor.com.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toUri != null && !toUri.isEmpty()) {
                            Intent startIntent = new Intent("galvetor.com.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            startIntent.putExtras(receiverIntent.getExtras());
                            startIntent.putExtra("galvetor.com.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            startIntent.putExtra("galvetor.com.extra.KEY", fromUri);
                            startIntent.putExtra("galvetor.com.extra.PATH", toUri);
                            ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                        }
                    }
                }
            }
            else if ("galvetor.com.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = receiverIntent.getStringExtra("galvetor.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        long progress = receiverIntent.getLongExtra("galvetor.com.extra.PROGRESS_BYTES", 0);
                        long total = receiverIntent.getLongExtra("galvetor.com.extra.TOTAL_BYTES", 0);

                        // The notification text is the file name after the last slash, or after
                        // the last backslash when there is no slash. For example,
                        // /cache/audio/a.mp3 becomes a.mp3. A missing TO_PATH gives empty text.
                        String toUriNoPath = "";
                        toUri = receiverIntent.getStringExtra("galvetor.com.extra.TO_PATH");
                        if (toUri != null) {
                            toUriNoPath = toUri;
                            int ix = toUri.lastIndexOf('/');
                            if (ix < 0) {
                                ix = toUri.lastIndexOf('\\');
                            }
                            if (ix >= 0) {
                                ix++;
                                toUriNoPath = toUri.substring(ix);
                            }
                        }

                        // The byte counts go straight into setProgress as the maximum and the
                        // current value. notify with the foreground notification id updates that
                        // notification in place.
                        Notification n = getDownloadNotificationBuilder()
                                .setContentText(toUriNoPath)
                                .setProgress( (int)total, (int)progress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }
            else if ("galvetor.com.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = receiverIntent.getStringExtra("galvetor.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        // A cancelled download lowers the counter by the same rule as a completed
                        // one: only for the current file or a pending URI.
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        if (isCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("galvetor.com.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = receiverIntent.getStringExtra("galvetor.com.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // A message from the downloader is forwarded together with the URI.
                        // Without a message, the generic error carries an empty FILE.
                        String message = receiverIntent.getStringExtra("galvetor.com.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("galvetor.com.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("galvetor.com.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("galvetor.com.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        if (isCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, keyed by KEY, the source URI, and PATH. Unlike the
     * downloader receiver, it does not consult the current map; it acts on whether the URI is
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent receiverIntent) {
            String action = receiverIntent.getAction();
            String fromUri;
            boolean autoPlay;

            if ("galvetor.com.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = receiverIntent.getStringExtra("galvetor.com.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toUri = receiverIntent.getStringExtra("galvetor.com.extra.PATH");
                    autoPlay = receiverIntent.getBooleanExtra("galvetor.com.extra.AUTOPLAY", false);

                    if (autoPlay) {
                      PendingIntent pi = receiverIntent.getParcelableExtra("galvetor.com.extra.AUTOPLAY_INTENT");
                      if (pi != null) {
                          try {
                              pi.send();
                          } catch (PendingIntent.CanceledException e) {
                          }
                      }
                    }

                    // DOWNLOADED is broadcast either way. Only a URI that is still pending also
                    // leaves the set and lowers the counter.
                    boolean isPendingDownload = isPendingDownload(fromUri);
                    if (isPendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toUri);
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toUri);
                    }
                }
            } else if ("galvetor.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error send no broadcast of their own; they only release a pending URI
                // and its share of the counter.
                fromUri = receiverIntent.getStringExtra("galvetor.com.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("galvetor.com.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = receiverIntent.getStringExtra("galvetor.com.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results naming savingFilename count. Each of the three outcomes clears it and then
     * starts any load that was waiting in pendingLoadFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent receiverIntent) {
            String action = receiverIntent.getAction();
            String filename;

            if ("galvetor.com.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = receiverIntent.getStringExtra("galvetor.com.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSavedTime, to the time it started: changes
                    // made while it ran stay unsaved. Cancel and error leave the changes counted
                    // as unsaved.
                    lastSavedTime = savingStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("galvetor.com.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("galvetor.com.extra.FILENAME", filename);
                    // The saver's result is re-broadcast under the AudioCache prefix for this
                    // service's listeners.
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";

                    // check for pending load action
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("galvetor.com.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = receiverIntent.getStringExtra("galvetor.com.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save is reported with its file name; the error branch below
                    // reports none.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // check for pending load action
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("galvetor.com.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = receiverIntent.getStringExtra("galvetor.com.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // broadcastError carries an empty FILE, so the failing file name is not
                    // included.
                    broadcastError();
                    savingFilename = "";

                    // check for pending load action
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * With MERGE_AND_DELETE set, a loaded file other than the current one is merged into the
     * current state and its file is removed. Without it, a load counts only when it names the
     * current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent receiverIntent) {
            String action = receiverIntent.getAction();
            String filename;
            boolean mergeAndDelete;

            if ("galvetor.com.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = receiverIntent.getStringExtra("galvetor.com.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    mergeAndDelete = receiverIntent.getBooleanExtra("galvetor.com.extra.MERGE_AND_DELETE", false);
                    // The loaded file's registered map takes the listeners, has mergeFrom called
                    // with the current map, becomes current, and is registered under
                    // currentFilename. The current name therefore points at the combined map. The
                    // loaded file is then deleted from the app's file storage, flagged not found,
                    // and dropped from the registry.
                    if (mergeAndDelete) {
                        boolean mergedAndDeleted = false;
                        // In this mode, loading the current file itself, or a file with no
                        // registered map, does nothing and sends no broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteCallback;
                                cacheMap.statusListener = statusChangeListener;
                                if (cacheMap != currentCache && currentCache != null) {
                                    cacheMap.mergeFrom(currentCache);
                                }
                                currentCache = cacheMap;
                                AudioCacheService.registerCacheMap(currentFilename, currentCache);

                                File fileObject = getFileStreamPath(filename);
                                String filePath = fileObject.getAbsolutePath();
                                boolean fileExists = fileObject.exists();

                                if (fileExists) {
                                    // now delete the cache map file
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }

                                // mark as not found
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }

                                mergedAndDeleted = true;
                            }
                        }

                        if (mergedAndDeleted) {
                            // Stamping activity makes the merged map count as changed, so the next
                            // save under currentFilename writes it.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A load for any name other than currentFilename is ignored in this mode.
                        if (filename.equals(currentFilename)) {
                            // setCurrentFile adopts the registered map and merges the prior map
                            // into it. If no map is registered, its startLoader call sees
                            // loadingFilename still holding this name and starts nothing. This is
                            // why loadingFilename is reset only after this call.
                            setCurrentFile(filename, true);

                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }

                            // Marks the map as changed, so the merged result gets saved later.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("galvetor.com.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = receiverIntent.getStringExtra("galvetor.com.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("galvetor.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = receiverIntent.getStringExtra("galvetor.com.extra.FILENAME");

                // In merge mode a missing file is only flagged not found, with no broadcast.
                // Otherwise a missing file is reported as a generic error for the matching load in
                // progress.
                mergeAndDelete = receiverIntent.getBooleanExtra("galvetor.com.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("galvetor.com.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = receiverIntent.getStringExtra("galvetor.com.extra.FILENAME");

                // Errors in merge mode are dropped; any other error ends the matching load with a
                // generic error.
                mergeAndDelete = receiverIntent.getBooleanExtra("galvetor.com.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
}
