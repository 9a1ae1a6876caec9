/*
 * Runs start requests one at a time on the IntentService worker: open the URI, check the status
 * and content type, stream the body into a .part file, then rename it onto TO_PATH. Each event
 * goes out as a local broadcast named by the BROADCAST prefix plus the event, with the request's
 * extras copied in so receivers can tell requests apart. The canceller field tracks the one
 * running download, and CANCEL commands or onDestroy flip it from the main thread.
 */
package galvetor.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH on a worker thread and reports DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR by local broadcast, each carrying the request's extras. A response of one of
 * the UNACCEPTABLE_MIME_TYPES (an HTML error page in place of audio) is refused.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "galvetor.com.FileDownloader.broadcast.";
    /**
     * With 250 ms between reports, a fast download sends at most about four PROGRESS broadcasts a
     * second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    private LocalBroadcastManager broadcaster;
    /**
     * The worker sets and clears this while the main thread reads it, hence volatile.
     */
    private volatile Canceller canceller;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a running download at its next buffer check, so its .part file is removed and
        // CANCELLED is sent.
        if (canceller != null) {
            canceller.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // CANCEL acts here, on the main thread, since the worker is busy with the download. The
        // downloads waiting behind it still run.
        if (startIntent != null && "galvetor.com.FileDownloader.action.CANCEL".equals(startIntent.getAction())) {
            Canceller running = canceller;
            if (running != null) {
                running.cancel();
            }
        }
        // Every intent, CANCEL included, is still queued; onHandleIntent drops any that has an
        // action.
        return super.onStartCommand(startIntent, flags, startId);
    }

    private void broadcast(Intent request, String what, String errorMessage, long bytes, long total) {
        Intent i = new Intent(BROADCAST + what);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            i.putExtras(request.getExtras());
        }
        if (errorMessage != null) {
            i.putExtra("galvetor.com.extra.ERROR_MESSAGE", errorMessage);
        }
        // Byte counts go only with a non-zero total, so DOWNLOADING, DOWNLOADED, CANCELLED and
        // ERROR carry none.
        if (total != 0) {
            i.putExtra("galvetor.com.extra.PROGRESS_BYTES", bytes);
            i.putExtra("galvetor.com.extra.TOTAL_BYTES", total);
        }
        broadcaster.sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads, which skips the queued CANCEL requests.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra("galvetor.com.extra.FROM_URI");
        String toPath = intent.getStringExtra("galvetor.com.extra.TO_PATH");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast(intent, "ERROR", getString(R.string.download_failed, fromUri), 0, 0);
            return;
        }
        Canceller cancel = new BasicCanceller();
        // A fresh canceller for each download means a CANCEL stops only the one in progress.
        canceller = cancel;
        // Writing to TO_PATH plus .part keeps a partial download from ever sitting under the final
        // name.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("galvetor.com.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division lets only 2xx codes through: 404 gives 4, which fails into an ERROR
            // broadcast.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("galvetor.com.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameter is compared, lowercased: "text/html;
            // charset=utf-8" becomes "text/html".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(type);
            }
            broadcast(intent, "DOWNLOADING", null, 0, 0);
            // getContentLength is -1 when the server sends no length, and then the running byte
            // count is reported as the total.
            long total = connection.getContentLength();
            // lastReport starting at 0 makes the first chunk always send a PROGRESS.
            long bytes = 0, lastReport = 0;
            File dir = part.getParentFile();
            if (dir != null) dir.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                // The flag is checked before each read, so a cancel takes effect within one 16 KiB
                // buffer.
                for (int n; !cancel.isCancelled() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        broadcast(intent, "PROGRESS", null, bytes, total > 0 ? total : bytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download drops its partial file and sends only CANCELLED, with no final
            // PROGRESS.
            if (cancel.isCancelled()) {
                part.delete();
                broadcast(intent, "CANCELLED", null, 0, 0);
                return;
            }
            File to = new File(toPath);
            // Any old file at the target is deleted first, so the rename never meets an existing
            // file.
            to.delete();
            if (!part.renameTo(to)) {
                throw new IOException(toPath);
            }
            // A final PROGRESS with the full count shows completion even when the last throttled
            // update was skipped.
            broadcast(intent, "PROGRESS", null, bytes, total > 0 ? total : bytes);
            broadcast(intent, "DOWNLOADED", null, 0, 0);
        } catch (IOException | RuntimeException e) {
            // Any IO or runtime failure, a malformed URL or refused type included, removes the
            // .part file and ends in ERROR.
            part.delete();
            broadcast(intent, "ERROR", getString(R.string.download_failed, fromUri), 0, 0);
        } finally {
            if (connection != null) connection.disconnect();
            // Clearing the field means a CANCEL that arrives between downloads does nothing.
            canceller = null;
        }
    }
}
