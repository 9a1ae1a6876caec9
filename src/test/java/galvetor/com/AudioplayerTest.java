/*
 * Runs the Audioplayer_1610634462_3444514723 screen under Robolectric with a LocalServer holding
 * tracks and playlists. It reads the results from the list rows, AudioService.playing, toasts, the
 * info dialog and the cache. setUp clears the current playlist and the registered cache map so
 * each screen starts afresh, and gives every media source a 1000 ms duration. The tap and context
 * helpers each run twenty 10 ms rounds of Host.settle() before the test looks.
 */
package galvetor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private ActivityController<Audioplayer_1610634462_3444514723> controller;
    private Audioplayer_1610634462_3444514723 screen;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Audioplayer_1610634462_3444514723_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap(Audioplayer_1610634462_3444514723.CACHE_FILE, null);
        server = new LocalServer().serve("/a.mp3", "audio/mpeg", new byte[100]).serve("/b.mp3", "audio/mpeg", new byte[100])
                .serve("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Live\nlive.mp3\n".getBytes())
                .serve("/list.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://x/pls.mp3?id=1\nTitle1=P\n".getBytes())
                .serve("/empty.m3u", "audio/x-mpegurl", "#EXTM3U\n".getBytes());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Host.bindServices();
    }

    @After
    public void tearDown() {
        server.stop();
        Host.reset();
    }

    /**
     * With saved, a six-row playlist file is written first, so the screen reads it instead of
     * building its default list; /none.m3u is not served and /empty.m3u holds only the header.
     */
    private void open(boolean saved) throws Exception {
        if (saved) {
            new Playlist.Loader(new Playlist.Expander("p", "P").addTracks(
                    new String[] {server.url("/a.mp3"), server.url("/b.mp3"), server.url("/list.m3u"), server.url("/list.pls"), server.url("/none.m3u"), server.url("/empty.m3u")},
                    new String[] {"A", "B", "M3U", "PLS", "Gone", "Empty"}, null, new String[] {"audio", "audio", "m3u", "pls", "m3u", "m3u"}).build())
                    .save(app, Audioplayer_1610634462_3444514723.PLAYLIST_FILE);
        }
        controller = Robolectric.buildActivity(Audioplayer_1610634462_3444514723.class).setup();
        screen = controller.get();
        // Waits until the list has rows and the screen has its cache, both of which arrive after
        // setup returns.
        Host.await(() -> rows().getCount() > 0 && screen.cache != null);
    }

    private ListView rows() {
        return (ListView) screen.findViewById(R.id.audio_list);
    }

    /**
     * Returns what the player service is playing after the click: a URL, or a cache path for a
     * cached track.
     */
    private String tap(int position) throws Exception {
        rows().performItemClick(null, position, position);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            Host.settle();
        }
        return Host.service(AudioService.class).playing;
    }

    private void context(int id, final int position) throws Exception {
        // The menu item carries an AdapterContextMenuInfo with the row position, as a long press
        // on that row would.
        screen.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            Host.settle();
        }
    }

    private String infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty string when the latest dialog is not the track info one.
        if (dialog.findViewById(R.id.track_name) == null) return "";
        StringBuilder fields = new StringBuilder();
        // Each field is followed by '|', so a missing album shows as "||" and the string ends in
        // '|'.
        for (int id : new int[] {R.id.track_name, R.id.track_title, R.id.track_artist, R.id.track_album, R.id.track_url}) {
            fields.append(((TextView) dialog.findViewById(id)).getText()).append('|');
        }
        return fields.toString();
    }

    @Test
    public void firstStartExpandsTheArraysAndATapPlays() throws Exception {
        open(false);
        // Without a saved file the screen shows three rows and writes the playlist file.
        assertEquals(3, rows().getCount());
        assertEquals("Morning", rows().getAdapter().getItem(0));
        assertTrue(app.getFileStreamPath(Audioplayer_1610634462_3444514723.PLAYLIST_FILE).exists());
        // The second default row points at port 8765; playing reports that URL.
        assertEquals("http://localhost:8765/audio/evening.mp3", tap(1));
        assertEquals("Playing: Evening", ((TextView) screen.findViewById(R.id.audio_status)).getText().toString());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.settle();
        // The stop item clears what the service plays.
        assertNull(Host.service(AudioService.class).playing);
    }

    @Test
    public void aPlaylistLinkIsReadFirstAndItsErrorsAreShown() throws Exception {
        open(true);
        assertEquals(6, rows().getCount());
        // The m3u entry live.mp3 is resolved against the list's own URL; the pls entry is an
        // absolute URL and keeps its query.
        assertEquals(server.url("/live.mp3"), tap(2));
        assertEquals("http://x/pls.mp3?id=1", tap(3));
        // none.m3u is not served and empty.m3u has no entries, so each tap ends in a toast.
        tap(4);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to read"));
        tap(5);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No audio in"));
        // only severities -1 and -3 are kept
        AudioplayerLoadListener listener = new AudioplayerLoadListener(screen, new AudioItem("x", "y"));
        // ERROR_CANCELLED leaves loadError null, while ERROR_NO_ENTRIES sets it.
        listener.onLoadError("dropped", MediaLoader.ERROR_CANCELLED);
        assertNull(screen.loadError);
        listener.onLoadError("kept", MediaLoader.ERROR_NO_ENTRIES);
        assertEquals("kept", screen.loadError);
    }

    @Test
    public void trackInfoShowsMetadataOrItsAbsenceOrSaysItCannot() throws Exception {
        open(true);
        ShadowMediaMetadataRetriever.addMetadata(server.url("/a.mp3"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(server.url("/a.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        // The exception is keyed by the URL with an empty header map; opening list.m3u as that
        // source throws, which the screen reports with a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/list.m3u"), new HashMap<String, String>()), new IllegalArgumentException());
        context(R.id.track_info, 0);
        // a.mp3 has title and artist but no album, hence the empty field before the URL.
        assertEquals("A|Song|Singer||" + server.url("/a.mp3") + "|", infoDialog());
        context(R.id.track_info, 1);
        assertEquals("B||||" + server.url("/b.mp3") + "|", infoDialog());
        context(R.id.track_info, 2);
        assertEquals("Unable to get the track's info", ShadowToast.getTextOfLatestToast());
        // A missing asset still opens the dialog, with the name and path and no metadata; the loop
        // waits up to twenty rounds for it.
        screen.showTrackInfo(new AudioItem("Jingle", "no-such-asset.mp3"), "asset");
        for (int i = 0; i < 20 && !infoDialog().startsWith("Jingle"); i++) {
            Thread.sleep(10);
            Host.settle();
        }
        assertEquals("Jingle||||no-such-asset.mp3|", infoDialog());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheUntilDeleted() throws Exception {
        open(true);
        String a = server.url("/a.mp3");
        context(R.id.download_track, 0);
        // The download menu item completes within context's rounds, so the track is cached and its
        // path known.
        assertTrue(screen.cache.isCached(a));
        String path = screen.cache.getItemPath(a);
        // A cached track plays from its file path; after the delete it plays from the URL again.
        assertEquals(path, tap(0));
        context(R.id.delete_track, 0);
        assertFalse(screen.cache.isCached(a));
        assertEquals(a, tap(0));

        // Pausing and stopping the screen saves the cache file, which keeps the entry but no
        // longer marks it cached.
        controller.pause().stop();
        Host.settle();
        AudioCacheMap saved = new AudioCacheMap();
        saved.loadFile(app, Audioplayer_1610634462_3444514723.CACHE_FILE, null);
        assertTrue(saved.hasItem(a));
        assertFalse(saved.isCached(a));
    }
}
