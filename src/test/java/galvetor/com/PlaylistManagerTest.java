/*
 * Drives the playlist manager service through Host: each test builds an action intent, starts it,
 * settles, and then checks three things. These are the broadcasts collected by a local receiver,
 * the status string stored in shared preferences, and the static current playlist. setUp resets
 * Host, registers the receiver for five broadcast actions and installs an empty base playlist, so
 * every test starts from the same state. tearDown unregisters the receiver and resets Host again.
 */
package galvetor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared prefix of the action and broadcast names; without its trailing dot it is also the
     * preferences file name.
     */
    private static final String PREFIX = "galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager.";
    /**
     * Each broadcast is recorded as its name plus, when present, a space and its status extra, for
     * example "PLAYLIST_NOT_LOADED STALE".
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("galvetor.com.PlaylistManager.extra.STATUS");
            // Strips the prefix and "broadcast.", leaving a bare name such as PLAYLIST_SAVED.
            heard.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
        }
    };
    private Application app;

    @Before
    public void setUp() {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String what : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + what);
        }
        // An IntentFilter rejects an intent that carries a category the filter does not list, so
        // the default category is added to let such broadcasts match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlist is static and would otherwise carry over from the previous test.
        Audioplayer_1610634462_3444514723_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("base", "Base").build());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        Host.reset();
    }

    private Intent action(String name) {
        // An explicit component, so Host.start can resolve the service class.
        return new Intent(PREFIX + "action." + name, null, app, Audioplayer_1610634462_3444514723_PlaylistManager.class);
    }

    private Intent expand(String filename, boolean save) {
        // Four array resource ids, the target file name and the save flag.
        return action("EXPAND").putExtra("galvetor.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1610634462_3444514723_files)
                .putExtra("galvetor.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1610634462_3444514723_titles)
                .putExtra("galvetor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1610634462_3444514723_descriptions)
                .putExtra("galvetor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1610634462_3444514723_track_types)
                .putExtra("galvetor.com.PlaylistManager.extra.FILENAME", filename)
                .putExtra("galvetor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", save);
    }

    private String status() {
        // Mode 0 opens the file privately; a missing status reads as the empty string.
        return app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).getString("STATUS", "");
    }

    /**
     * start runs the intent straight away; settle then delivers its broadcasts and any starts it
     * queued.
     */
    private void run(Intent intent) {
        Host.start(intent);
        Host.settle();
    }

    @Test
    public void expandsFromTheArraysThenSavesAndLoadsFresh() {
        run(expand("list.dat", true));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals("SAVED", status());
        Playlist expanded = Audioplayer_1610634462_3444514723_PlaylistManager.getCurrentPlaylist();
        assertEquals("base", expanded.id);
        assertEquals(3, expanded.tracks.size());
        assertEquals("Evening", expanded.tracks.get(1).title);
        assertEquals("m3u", expanded.tracks.get(2).trackType);

        // Clearing the current playlist ensures the one checked next can only have come from the
        // file.
        Audioplayer_1610634462_3444514723_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1610634462_3444514723_PlaylistManager.createLoadIntent(app, "list.dat"));
        // Index 2, because the first two entries came from the expansion.
        assertEquals("PLAYLIST_LOADED", heard.get(2));
        assertEquals("FRESH", status());
        Playlist loaded = Audioplayer_1610634462_3444514723_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.tracks.get(0).file, loaded.tracks.get(0).file);
        // Loading also hands the playlist to AudioService; the check is by identity.
        assertSame(loaded, AudioService.getPlaylist());
    }

    @Test
    public void anExpansionWithoutSavingLeavesNoFileAndTheServiceTakesIt() {
        // AudioService holds the base playlist first, so the later identity check shows the
        // expansion replaced it.
        AudioService.playlistLoaded(Audioplayer_1610634462_3444514723_PlaylistManager.getCurrentPlaylist());
        run(expand("unsaved.dat", false));
        assertEquals("[PLAYLIST_EXPANDED]", heard.toString());
        assertEquals("EXPANDED", status());
        assertFalse(app.getFileStreamPath("unsaved.dat").exists());
        assertSame(Audioplayer_1610634462_3444514723_PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
        assertEquals(3, AudioService.getPlaylist().tracks.size());
    }

    @Test
    public void aStaleOrMissingOrUnreadableFileIsNotLoaded() throws Exception {
        // Saves the base playlist, then sleeps 5 ms so the file is older than the 1 ms max age of
        // the next load, which reports STALE.
        run(action("SAVE").putExtra("galvetor.com.PlaylistManager.extra.FILENAME", "old.dat"));
        Thread.sleep(5);
        run(action("LOAD").putExtra("galvetor.com.PlaylistManager.extra.FILENAME", "old.dat")
                .putExtra("galvetor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
        // a max age of 0 takes a copy of any age
        run(Audioplayer_1610634462_3444514723_PlaylistManager.createLoadIntent(app, "old.dat"));
        run(Audioplayer_1610634462_3444514723_PlaylistManager.createLoadIntent(app, "none.dat"));
        try (FileOutputStream out = app.openFileOutput("bad.dat", 0)) {
            // A short file the loader cannot read, which is reported as PLAYLIST_NOT_LOADED with
            // ERROR_LOADING.
            out.write(new byte[] {0, 0, 0, 1, 7});
        }
        run(Audioplayer_1610634462_3444514723_PlaylistManager.createLoadIntent(app, "bad.dat"));
        // An empty file name is reported as a plain ERROR rather than as PLAYLIST_NOT_LOADED.
        run(Audioplayer_1610634462_3444514723_PlaylistManager.createLoadIntent(app, ""));
        // The broadcasts arrive in run order, because each run settles before the next starts.
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED NOT_FOUND, "
                + "PLAYLIST_NOT_LOADED ERROR_LOADING, ERROR ERROR_LOADING]", heard.toString());
    }

    @Test
    public void savingWithoutAFilenameOrPlaylistIsAnError() {
        // Three failures in turn: saving with no file name, saving with no playlist, and expanding
        // with no playlist. None of them writes x.dat.
        run(action("SAVE"));
        Audioplayer_1610634462_3444514723_PlaylistManager.setCurrentPlaylist(null);
        run(action("SAVE").putExtra("galvetor.com.PlaylistManager.extra.FILENAME", "x.dat"));
        run(expand("x.dat", true));
        assertEquals("[ERROR ERROR_SAVING, ERROR ERROR_SAVING, ERROR ERROR_EXPANDING]", heard.toString());
        assertFalse(app.getFileStreamPath("x.dat").exists());
    }

    @Test
    public void aCancelIsReportedInsteadOfTheResult() {
        run(action("SAVE").putExtra("galvetor.com.PlaylistManager.extra.FILENAME", "c.dat"));
        heard.clear();
        Playlist before = Audioplayer_1610634462_3444514723_PlaylistManager.getCurrentPlaylist();
        // CANCEL goes straight to onStartCommand with no settle, so the cancel is in place before
        // the load and the expansion run.
        Host.service(Audioplayer_1610634462_3444514723_PlaylistManager.class).onStartCommand(action("CANCEL"), 0, 1);
        run(Audioplayer_1610634462_3444514723_PlaylistManager.createLoadIntent(app, "c.dat"));
        run(expand("", false));
        // Only the first two broadcasts are checked.
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", heard.subList(0, 2).toString());
        assertSame(before, Audioplayer_1610634462_3444514723_PlaylistManager.getCurrentPlaylist());
        Playlist.Expander expander = new Playlist.Expander("e", "E");
        expander.cancel();
        // Once cancelled, an Expander's build returns null even after tracks are added.
        assertNull(expander.addTracks(new String[] {"a"}, null, null, null).build());
    }

    @Test
    public void busyChecksReadTheStoredStatus() {
        String[] statuses = {"LOADING", "SAVING", "EXPANDING", "FRESH"};
        // Each string reads isLoading isSaving isExpanding: EXPANDING counts as all three busy,
        // and FRESH as none.
        String[] expected = {"true false false", "false true false", "true true true", "false false false"};
        for (int i = 0; i < statuses.length; i++) {
            // commit writes synchronously, so the static checks read the new value.
            app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", statuses[i]).commit();
            assertEquals(expected[i], Audioplayer_1610634462_3444514723_PlaylistManager.isLoading(app) + " "
                    + Audioplayer_1610634462_3444514723_PlaylistManager.isSaving(app) + " "
                    + Audioplayer_1610634462_3444514723_PlaylistManager.isExpanding(app));
        }
    }
}
