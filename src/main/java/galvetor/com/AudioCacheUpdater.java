/*
 * Updates one entry in a saved audio cache map: for a SET_DOWNLOADED request it loads the map file
 * named in the intent, marks the given key as downloaded and kept at the given path, and writes
 * the map back. The result goes out as a local SAVED, CANCELLED or ERROR broadcast that carries
 * the request's extras. Requests run one at a time on the IntentService worker thread.
 * onStartCommand counts each start in waiting and, on API 26+, enters the foreground, and
 * onHandleIntent counts it down and leaves the foreground at zero. The volatile canceller is set
 * by the worker for each load or save and cancelled from the main thread by a CANCEL start or
 * onDestroy.
 */
package galvetor.com;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Same channel id and notification id values as AudioCacheSaver uses.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcaster;
    /**
     * Only ever set on API 26+, so on older versions stopForeground is never called.
     */
    private boolean foreground;
    /** Starts not yet handled; the service stays in the foreground until none is left. */
    private int waiting;

    // Written on the worker thread and read on the main thread by CANCEL and onDestroy.
    private volatile Canceller canceller;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * With a null intent the broadcast goes out without extras.
     */
    private void broadcastCancelled(Intent intent) {
        Intent i = new Intent();
        i.setAction("galvetor.com.AudioCacheUpdater.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(i);
    }

    private void broadcastError(Intent intent) {
        Intent i = new Intent();
        i.setAction("galvetor.com.AudioCacheUpdater.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);

        // On API 26+ the channel must exist before onStartCommand posts its notification to it.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a load or save still running on the worker thread, which then reports CANCELLED.
        if (canceller != null) {
            canceller.cancel();
            canceller = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Every outcome breaks out of this labelled block rather than returning, so each handled
        // intent still reaches the waiting count-down below.
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            if ("galvetor.com.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String audioFilename = intent.getStringExtra("galvetor.com.extra.AUDIO_CACHE_FILENAME");
                // A missing or empty filename, key or path skips all work and falls through to the
                // ERROR broadcast.
                if (audioFilename != null && audioFilename.length() > 0) {
                    String key = intent.getStringExtra("galvetor.com.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("galvetor.com.extra.PATH");
                        if (path != null && path.length() > 0) {
                            // Starts from an empty map, so when no file exists yet the key is
                            // written into a new map.
                            AudioCacheMap cacheMap = new AudioCacheMap();
                            // A local copy: onDestroy can cancel and clear the field from the main
                            // thread while the work runs.
                            Canceller canceller = this.canceller = new BasicCanceller();
                            // A FileNotFoundException is ignored and the update goes ahead on the
                            // empty map; any other IOException reports ERROR and ends the request.
                            try {
                                cacheMap.loadFile(this, audioFilename, canceller);
                                if (canceller.isCancelled()) {
                                    broadcastCancelled(intent);
                                    // Cleared so a later CANCEL or onDestroy finds no canceller
                                    // for work that has ended.
                                    this.canceller = null;
                                    break handle;
                                }
                                this.canceller = null;
                            } catch (FileNotFoundException e) {
                                // do nothing
                            } catch (IOException e) {
                                e.printStackTrace();
                                broadcastError(intent);
                                this.canceller = null;
                                break handle;
                            }
                            cacheMap.setPath(key, path);
                            cacheMap.setKept(key, true);
                            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                            // A fresh canceller is needed because the load's canceller was cleared
                            // after use.
                            canceller = this.canceller = new BasicCanceller();
                            try {
                                cacheMap.saveFile(this, audioFilename, canceller);
                                if (canceller.isCancelled()) {
                                    broadcastCancelled(intent);
                                    break handle;
                                }
                                this.canceller = null;

                                Intent i = new Intent();
                                i.setAction("galvetor.com.AudioCacheUpdater.broadcast.SAVED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                i.putExtras(intent.getExtras());
                                broadcaster.sendBroadcast(i);
                                // Skips the ERROR broadcast that follows the nested checks.
                                break handle;
                            } catch (IOException e) {
                                // A failed save leaves the block normally and reaches the ERROR
                                // broadcast.
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Reached only by invalid extras or a failed save; SAVED and CANCELLED outcomes
                // break past it.
                broadcastError(intent);
            } else if ("galvetor.com.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }
        // The last handled intent drops the foreground state that onStartCommand set on API 26+.
        synchronized (this) {
            // Example: two queued starts make waiting 2; the first handled leaves 1 and the
            // notification stays, the second brings it to 0 and leaves the foreground.
            if (--waiting == 0 && foreground) {
                stopForeground(true);
                foreground = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null) {
            synchronized (this) {
                // Locked because this runs on the main thread while the count-down runs on the
                // worker.
                waiting++;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notice = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                // Called for every start, so a start arriving while work runs keeps the service in
                // the foreground.
                startForeground(notificationId, notice);
            }
            String action = startIntent.getAction();
            // CANCEL has to act here on the main thread. The queued copy reaches onHandleIntent
            // only after the jobs before it, and the CANCEL branch there does nothing.
            if (action != null && action.equals("galvetor.com.AudioCacheUpdater.action.CANCEL")) {
                Canceller running = canceller;
                if (running != null) {
                    running.cancel();
                }
            }
        }
        // The superclass queues every start, CANCEL included, for onHandleIntent, so each counted
        // start is counted down once it is handled.
        return super.onStartCommand(startIntent, flags, startId);
    }
}
