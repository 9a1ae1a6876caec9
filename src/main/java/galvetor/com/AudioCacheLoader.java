/*
 * Runs each load request on IntentService's single worker thread, one at a time. The current
 * BasicCanceller is published in a volatile field, so a CANCEL start handled on the main thread,
 * or onDestroy, can stop a load already running. A load that ends cancelled is not registered, so
 * a partly read map never replaces the service's.
 */
package galvetor.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map stored under the FILENAME extra into a new map, registers it with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR by local broadcast,
 * each carrying the request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcaster;
    private volatile Canceller canceller;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (canceller != null) {
            canceller.cancel();
            canceller = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // CANCEL acts on the main thread, as in AudioCacheSaver: the worker is busy with the load.
        if (startIntent != null && "galvetor.com.AudioCacheLoader.action.CANCEL".equals(startIntent.getAction())) {
            Canceller running = canceller;
            if (running != null) {
                running.cancel();
            }
        }
        // The CANCEL intent is still queued, but onHandleIntent skips it because it has an action.
        return super.onStartCommand(startIntent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String filename = intent.getStringExtra("galvetor.com.extra.FILENAME");
        // Stays ERROR for a missing or empty filename and for any IOException other than
        // FileNotFoundException, such as a wrong file version.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            Canceller cancel = new BasicCanceller();
            canceller = cancel;
            // Built with no delete listener, so entries trimmed while loading have their kept
            // files deleted without notice.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                map.loadFile(this, filename, cancel);
                if (cancel.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            canceller = null;
        }
        Intent i = new Intent("galvetor.com.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the request's extras lets the receiver tell which file and which request the
        // answer is for.
        i.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(i);
    }
}
