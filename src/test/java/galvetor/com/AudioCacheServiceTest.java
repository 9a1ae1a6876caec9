/*
 * Checks the audio cache service from outside. Each test sends it action intents through Host,
 * lets a LocalServer answer the downloads, and judges the outcome from the local broadcasts
 * collected in heard, the service's queries, and cache files read back into a fresh AudioCacheMap.
 * setUp resets Host, registers the receiver for all nine cache broadcasts and sends START before
 * any test acts; tearDown undoes the registration and stops the server. The later tests reach into
 * the saver, loader and downloader directly, or use AudioCacheMap alone, to pin down cancelling,
 * merging, saving and the capacity limit.
 */
package galvetor.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Different lengths, so a byte comparison tells which file landed where.
     */
    private static final byte[] A = "ID3 first track".getBytes();
    private static final byte[] B = "ID3 second track, a little longer".getBytes();

    /**
     * Every broadcast the receiver gets, in arrival order; tests inspect it by action suffix or as
     * a whole.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private Application app;
    private LocalServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer().serve("/a.mp3", "audio/mpeg", A).serve("/b.mp3", "audio/mpeg", B)
                .serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes())
                .serve("/slow/c.mp3", "audio/mpeg", B);
        IntentFilter filter = new IntentFilter();
        for (String what : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction("galvetor.com.AudioCache.broadcast." + what);
        }
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists that category, so
        // leaving this out would drop such broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = Host.service(AudioCacheService.class);
        // START goes out before any test body, so every test begins with a started service.
        Host.start(action("START"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        Host.reset();
        server.stop();
    }

    private Intent action(String name) {
        return new Intent("galvetor.com.AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    private Intent download(String path, boolean overwrite) {
        return action("DOWNLOAD").putExtra("galvetor.com.extra.FROM_URI", server.url(path))
                .putExtra("galvetor.com.extra.OVERWRITE", overwrite);
    }

    /**
     * Matches on the action's last word, e.g. ".DOWNLOADED"; the list holds each match's FROM_URI
     * extra, null when absent, so its size still counts broadcasts.
     */
    private List<String> heard(String what) {
        List<String> uris = new ArrayList<>();
        for (Intent i : heard) {
            if (i.getAction().endsWith("." + what)) uris.add(i.getStringExtra("galvetor.com.extra.FROM_URI"));
        }
        return uris;
    }

    /**
     * Reads the file anew into its own map, apart from what the service holds in memory; a missing
     * file throws FileNotFoundException.
     */
    private static AudioCacheMap stored(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.loadFile(RuntimeEnvironment.getApplication(), filename, new BasicCanceller());
        return map;
    }

    @Test
    public void downloadsIntoTheCacheAndRefusesHtml() throws Exception {
        service.setCurrentFile("download.dat", false);
        // All three requests are queued before settle, so the downloads run in the same settle.
        Host.start(download("/a.mp3", false));
        Host.start(download("/b.mp3", false));
        Host.start(download("/page.mp3", false));
        Host.settle();

        String a = server.url("/a.mp3"), b = server.url("/b.mp3"), page = server.url("/page.mp3");
        // Exactly two: the page served as text/html ends in ERROR rather than DOWNLOADED, and
        // leaves no file at its item path.
        assertEquals(2, heard("DOWNLOADED").size());
        assertTrue(heard("DOWNLOADED").contains(a) && heard("DOWNLOADED").contains(b));
        assertArrayEquals(A, Files.readAllBytes(new File(service.getItemPath(a)).toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(service.getItemPath(b)).toPath()));
        assertTrue(service.isCached(a));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(b).status);
        assertFalse(service.isCached(page));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());
        // the last download saved the changed cache under the current file
        assertTrue(stored("download.dat").isCached(b));
        // Three downloads give a single SAVED broadcast.
        assertEquals(1, heard("SAVED").size());
    }

    @Test
    public void anExistingCopyIsReusedUnlessOverwritten() throws Exception {
        Host.start(download("/a.mp3", false));
        Host.settle();
        String a = server.url("/a.mp3");
        String path = service.getItemPath(a);
        // A second request without overwrite finds the copy: DOWNLOADED stays at one and
        // ALREADY_IN_CACHE carries the URI.
        Host.start(download("/a.mp3", false));
        Host.settle();
        assertEquals(1, heard("DOWNLOADED").size());
        assertEquals(a, heard("ALREADY_IN_CACHE").get(0));
        assertTrue(shadowOf(service).isForegroundStopped()); // the notification shown for it is gone

        // With overwrite the file is fetched again and stored under a new path, which must exist.
        Host.start(download("/a.mp3", true));
        Host.settle();
        assertEquals(2, heard("DOWNLOADED").size());
        assertFalse(path.equals(service.getItemPath(a)));
        assertTrue(new File(service.getItemPath(a)).exists());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        Host.start(download("/a.mp3", false));
        Host.settle();
        String a = server.url("/a.mp3");
        File file = new File(service.getItemPath(a));
        assertTrue(file.exists());

        Host.start(action("DELETE").putExtra("galvetor.com.extra.FROM_URI", a));
        Host.await(() -> !heard("DELETED").isEmpty());
        // After the DELETED broadcast the file is gone and the entry is back to READY, the status
        // an unknown URI also reports.
        assertFalse(file.exists());
        assertFalse(service.isCached(a));
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(a).status);
        // not cached any more: nothing to delete
        assertFalse(service.deleteCachedFile(a));
    }

    @Test
    public void savesOnlyIfChangedAndLoadsTheCurrentFile() throws Exception {
        service.setCurrentFile("save.dat", false);
        // Settling before the download lets setCurrentFile finish, so the one SAVED counted next
        // comes from the download.
        Host.settle();
        Host.start(download("/a.mp3", false));
        Host.settle();
        assertEquals(1, heard("SAVED").size());

        // Nothing changed since the last save, so ONLY_IF_CHANGED leaves the count at one; the
        // plain request after it saves anyway.
        Host.start(action("SAVE_CACHE").putExtra("galvetor.com.extra.ONLY_IF_CHANGED", true));
        Host.settle();
        assertEquals(1, heard("SAVED").size());
        Host.start(action("SAVE_CACHE"));
        Host.settle();
        assertEquals(2, heard("SAVED").size());

        // a fresh service finds the saved file
        AudioCacheService.registerCacheMap("save.dat", null);
        // A new service instance after Host.reset, with save.dat's registration set to null just
        // before, so the cached entry checked below has to come through loading the file.
        Host.reset();
        service = Host.service(AudioCacheService.class);
        service.setCurrentFile("save.dat", false);
        Host.settle();
        assertEquals(1, heard("LOADED").size());
        assertTrue(service.isCached(server.url("/a.mp3")));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.setCurrentFile("first.dat", false);
        Host.settle();
        Host.start(download("/b.mp3", false));
        // Switching the current file before settle lets the download finish after the switch; its
        // result still goes to first.dat, the file current when it was requested.
        service.setCurrentFile("second.dat", false);
        Host.settle();

        String b = server.url("/b.mp3");
        assertTrue(stored("first.dat").isCached(b));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, stored("first.dat").getItem(b).status);
        assertEquals(b, heard("DOWNLOADED").get(0));
    }

    @Test
    public void aCancelOrADestroyStopsOnlyTheRunningSave() throws Exception {
        AudioCacheSaver saver = Host.service(AudioCacheSaver.class);
        List<String> told = new ArrayList<>();
        // Cancels the saver from inside one.dat's save with start id 3, then saves with the
        // canceller just cancelled.
        AudioCacheService.registerCacheMap("one.dat", new AudioCacheMap() {
            @Override
            public void saveFile(Context context, String filename, Canceller canceller) throws IOException {
                saver.onStartCommand(new Intent("galvetor.com.AudioCacheSaver.action.CANCEL"), 0, 3);
                super.saveFile(context, filename, canceller);
            }
        });
        // Records whether the saver is still in the foreground when the second save begins, then
        // destroys the saver mid-save.
        AudioCacheService.registerCacheMap("two.dat", new AudioCacheMap() {
            @Override
            public void saveFile(Context context, String filename, Canceller canceller) throws IOException {
                told.add("in foreground " + !shadowOf(saver).isForegroundStopped());
                saver.onDestroy();
                super.saveFile(context, filename, canceller);
            }
        });
        // Same receiver, second filter, so the saver's own broadcasts also land in heard.
        IntentFilter filter = new IntentFilter("galvetor.com.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("galvetor.com.AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction("galvetor.com.AudioCacheSaver.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        saver.onStartCommand(new Intent(app, AudioCacheSaver.class).putExtra("galvetor.com.extra.FILENAME", "one.dat"), 0, 1);
        // Not Host.start: the worker quits its looper in two.dat's save, so idling it may fail
        saver.onStartCommand(new Intent(app, AudioCacheSaver.class).putExtra("galvetor.com.extra.FILENAME", "two.dat"), 0, 2);
        Host.await(() -> heard.size() >= 2);
        // substring(39) drops the 39-character "galvetor.com.AudioCacheSaver.broadcast." prefix,
        // leaving the result word.
        for (Intent i : heard) told.add(i.getAction().substring(39) + " " + i.getStringExtra("galvetor.com.extra.FILENAME"));
        // The cancel for one.dat did not carry over: two.dat's save began with the saver still in
        // the foreground, and each save ended CANCELLED once, in request order.
        assertEquals("[in foreground true, CANCELLED one.dat, CANCELLED two.dat]", told.toString());
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap();
        other.setPath("http://x/old.mp3", "/music/old.mp3");
        other.setKept("http://x/old.mp3", true);
        // A null canceller is accepted; the map is written under its own name before the loader
        // reads it.
        other.saveFile(app, "old.dat", null);
        service.setCurrentFile("merged.dat", false);
        Host.settle();

        // The loader merges old.dat into the current map; the test waits until the old file has
        // been deleted.
        Host.start(new Intent(app, AudioCacheLoader.class).putExtra("galvetor.com.extra.FILENAME", "old.dat")
                .putExtra("galvetor.com.extra.MERGE_AND_DELETE", true));
        Host.await(() -> !app.getFileStreamPath("old.dat").exists());
        assertTrue(service.isCached("http://x/old.mp3"));
        // The merge adds to the map registered for merged.dat instead of replacing it, old.dat's
        // registration is gone, and a notfound_old.dat flag is set in the service's preferences.
        assertSame(service.currentCache, AudioCacheService.getCacheMap("merged.dat"));
        assertNull(AudioCacheService.getCacheMap("old.dat"));
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.dat", false));
    }

    @Test
    public void theBinderHandsOverTheService() {
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
        assertSame(service, binder.getService());
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem("http://x/none.mp3").status);
        // Unknown URIs report an empty path, not null.
        assertEquals("", service.getItemPath("http://x/none.mp3"));
        assertTrue(service.getCacheDirectory().length() > 0);
    }

    @Test
    public void staleSaverAndLoaderResultsAreIgnored() {
        service.setCurrentFile("current.dat", false);
        Host.settle();
        // Clearing after settle drops the broadcasts from switching to current.dat.
        heard.clear();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // The receiver's filter lists only galvetor.com.AudioCache.broadcast actions, so these
        // saver and loader intents are not heard themselves; an empty heard means the service sent
        // nothing in reply to results for a file other than current.dat.
        lbm.sendBroadcast(new Intent("galvetor.com.AudioCacheSaver.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("galvetor.com.extra.FILENAME", "earlier.dat"));
        lbm.sendBroadcast(new Intent("galvetor.com.AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("galvetor.com.extra.FILENAME", "earlier.dat"));
        Host.settle();
        assertTrue(heard.isEmpty());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        Intent request = download("/slow/c.mp3", false);
        // Called directly so the request to FileDownloader is only recorded by the shadow; the
        // test then runs the downloader's handler on its own thread, keeping this thread free to
        // cancel.
        service.onStartCommand(request, 0, 1);
        Intent toDownloader = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Host.service(FileDownloader.class);
        Thread worker = new Thread(() -> downloader.onHandleIntent(toDownloader));
        worker.start();
        // Cancel only after DOWNLOADING, so it arrives while the worker is mid-download; join
        // waits for the handler to return before the checks.
        Host.await(() -> !heard("DOWNLOADING").isEmpty());
        downloader.onStartCommand(new Intent("galvetor.com.FileDownloader.action.CANCEL"), 0, 2);
        worker.join();
        Host.settle();
        String c = server.url("/slow/c.mp3");
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(c).status);
        assertFalse(new File(service.getItemPath(c)).exists());
        assertFalse(service.isCached(c));
    }

    @Test
    public void aCancelledSaveKeepsTheOldFileAndAMissingFileIsReported() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // setKept alone, with no path, is enough for isCached to be true once the file is read
        // back.
        map.setKept("http://x/1.mp3", true);
        map.saveFile(app, "cancel.dat", null);
        map.setKept("http://x/2.mp3", true);
        Canceller cancelled = new BasicCanceller();
        cancelled.cancel();
        // An already-cancelled canceller: the file keeps the first save's content, without entry
        // 2.
        map.saveFile(app, "cancel.dat", cancelled);
        assertFalse(stored("cancel.dat").hasItem("http://x/2.mp3"));
        assertTrue(stored("cancel.dat").isCached("http://x/1.mp3"));
        try {
            stored("missing.dat");
            // AssertionError is not a FileNotFoundException, so the catch below does not swallow
            // it.
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void theOldestEntriesPastTheCapacityLoseTheirFiles() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, and a listener called for each file the map deletes.
        AudioCacheMap map = new AudioCacheMap(2, (from, to, ok) -> deleted.add(from + " " + ok));
        File first = File.createTempFile("first", ".mp3");
        map.setPath("http://x/1.mp3", first.getPath());
        map.setKept("http://x/1.mp3", true);
        map.setStatus("http://x/2.mp3", CacheItem.CacheStatus.QUEUED);
        // The third entry pushes out the oldest, 1; as a kept entry with a path, its file is
        // deleted and reported with ok true.
        map.setStatus("http://x/3.mp3", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.hasItem("http://x/1.mp3"));
        assertFalse(first.exists());
        assertEquals("[http://x/1.mp3 true]", deleted.toString());
        // Adding 4 pushes out 2.
        map.setStatus("http://x/4.mp3", CacheItem.CacheStatus.QUEUED);
        assertEquals(1, deleted.size()); // 2 was not kept: no file to delete
    }
}
