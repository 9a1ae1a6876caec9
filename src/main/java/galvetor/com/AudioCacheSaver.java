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

import java.io.IOException;

/**
 * Saves the cache map named by the FILENAME extra on a worker thread and answers with one of three
 * local broadcasts, SAVED, CANCELLED or ERROR, each carrying the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcaster;
    private boolean foreground;
    /** Starts not yet handled; the service stays in the foreground until none is left. */
    private int waiting;

    // Written on the worker thread and read on the main thread by CANCEL and onDestroy.
    private volatile Canceller canceller;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel and notification IDs are shared with AudioCacheUpdater. Creating a channel
        // that already exists leaves it in place, so both services can run this.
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
        // Stops a save still running on the worker thread when the service is torn down.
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
        // The queued copy of a CANCEL has nothing to save or report: onStartCommand acted on it.
        boolean isOk = "galvetor.com.AudioCacheSaver.action.CANCEL".equals(intent.getAction());
        String filename = intent.getStringExtra("galvetor.com.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        // A missing cache map or an empty filename skips the save and ends in the ERROR broadcast
        // below.
        if (!isOk && cache != null && filename != null && filename.length() > 0) {
            // A local copy: onDestroy may cancel and clear the field while the save runs.
            Canceller canceller = this.canceller = new BasicCanceller();
            try {
                cache.saveFile(this, filename, canceller);
                // saveFile can return normally after a cancel, so the canceller, not an exception,
                // tells a cancelled save from a finished one.
                if (canceller.isCancelled()) {
                    // a cancellation is reported on its own, not as an error
                    isOk = true;
                    Intent i = new Intent();
                    i.setAction("galvetor.com.AudioCacheSaver.broadcast.CANCELLED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtras(intent.getExtras());
                    broadcaster.sendBroadcast(i);
                } else {
                    isOk = true;
                    Intent i = new Intent();
                    i.setAction("galvetor.com.AudioCacheSaver.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtras(intent.getExtras());
                    broadcaster.sendBroadcast(i);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // One error path covers a missing map, an empty filename and an IOException from saveFile.
        if (! isOk) {
            Intent i = new Intent();
            i.setAction("galvetor.com.AudioCacheSaver.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtras(intent.getExtras());
            broadcaster.sendBroadcast(i);
        }
        // onStartCommand puts the service in the foreground for every start on API 26+; the last
        // handled intent drops it again, so saves still waiting keep it.
        synchronized (this) {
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
                waiting++;
            }
            // This runs on the main thread before the intent is queued, so on API 26+ the service
            // is in the foreground while the work waits and runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notice = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // Set before startForeground so the stop paths in onDestroy and onHandleIntent
                // know to undo it.
                foreground = true;
                startForeground(notificationId, notice);
            }
            String action = startIntent.getAction();
            // CANCEL is handled here rather than in onHandleIntent, because the worker thread is
            // busy with the save it should stop. Only that save stops: the saves waiting behind it
            // still run, and the service stops itself once its queue is done.
            if (action != null && action.equals("galvetor.com.AudioCacheSaver.action.CANCEL")) {
                Canceller running = canceller;
                if (running != null) {
                    running.cancel();
                }
            }
        }
        return super.onStartCommand(startIntent, flags, startId);
    }
}
