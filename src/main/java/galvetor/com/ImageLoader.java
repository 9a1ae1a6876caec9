/*
 * Callers queue LoadRequests and start workerThread; the worker polls with a two-second timeout,
 * takes each bitmap from the cache or the network, stores it and posts it to the request's target
 * on the main handler.
 */
package galvetor.com;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Loads pictures by URL for the app's lists: requests wait in a queue that one worker thread
 * downloads, keeps in a bitmap cache and hands to the request's target on the main thread. The
 * worker ends when the queue stays empty; a caller starts a new one over the same worker.
 */
public final class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    /** Recently loaded bitmaps by URL. */
    public static final class BitmapCache {
        /**
         * LruCache counts entries by default, not bytes, so it keeps up to 64 bitmaps whatever
         * their size.
         */
        private final LruCache<String, Bitmap> bitmaps = new LruCache<>(64);

        /**
         * contains does a get, so it also marks the entry as recently used.
         */
        public boolean contains(String url) {
            return bitmaps.get(url) != null;
        }

        public Bitmap get(String url) {
            return bitmaps.get(url);
        }

        void put(String url, Bitmap bitmap) {
            bitmaps.put(url, bitmap);
        }
    }

    public final class LoadRequest {
        public String url;
        public ImageTarget target;
    }

    final BitmapCache cache = new BitmapCache();
    final LinkedBlockingQueue<LoadRequest> queue = new LinkedBlockingQueue<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    final Runnable worker = new Runnable() {
        @Override
        public void run() {
            try {
                // poll returns null after two idle seconds, which ends the loop and with it the
                // thread.
                for (LoadRequest request; (request = queue.poll(2, TimeUnit.SECONDS)) != null; ) {
                    final LoadRequest done = request;
                    final Bitmap bitmap = cache.contains(done.url) ? cache.get(done.url) : download(done.url);
                    // A failed download posts nothing, so the target keeps what it already showed.
                    if (bitmap != null) {
                        cache.put(done.url, bitmap);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                done.target.onLoaded(bitmap);
                            }
                        });
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag after an InterruptedException from poll ends the
                // loop.
                Thread.currentThread().interrupt();
            }
        }
    };

    /**
     * Package-visible and volatile so callers on other threads see the same Thread reference; a
     * Thread can be started only once.
     */
    volatile Thread workerThread = new Thread(worker);

    private ImageLoader() {
    }

    private static Bitmap download(String url) {
        if (url == null || url.length() == 0) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode, which the worker treats
                // like a failed download.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
