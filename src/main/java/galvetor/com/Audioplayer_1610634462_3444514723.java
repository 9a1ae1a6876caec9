/*
 * The screen works with three services by intent. The playlist manager loads or expands the
 * playlist and answers by local broadcast. AudioCacheService downloads, deletes and saves cached
 * tracks, and it is also bound so cache lookups can be made directly. AudioService plays. The
 * receiver turns playlist broadcasts into the list and cache broadcasts into the status line,
 * while taps and context items resolve a row to a Playlist.Track through track(), which reads the
 * playlist last shown.
 */
package galvetor.com;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

/**
 * The audio player screen: lists the tracks of the playlist that the playlist manager loads (or,
 * the first time, expands from the app's arrays), plays a tapped track through AudioService (a
 * playlist link is read by MediaLoader first), shows a track's info, and is the client of the
 * audio cache: it keeps tracks for offline play and plays the kept copy when there is one.
 */
public class Audioplayer_1610634462_3444514723 extends AndromoActivity {
    /**
     * Private app file names that the playlist manager and the cache use to store this screen's
     * playlist and cache map.
     */
    static final String PLAYLIST_FILE = "Audioplayer_1610634462_3444514723.playlist";
    static final String CACHE_FILE = "Audioplayer_1610634462_3444514723.cache";
    /**
     * Prefix of the playlist manager's actions and broadcasts; the receiver matches them by
     * suffix.
     */
    private static final String MANAGER = "galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager.";
    private static final String EXTRA = "galvetor.com.PlaylistManager.extra.";
    static final String ACTION_PLAY_CACHED = "galvetor.com.Audioplayer_1610634462_3444514723.action.PLAY_CACHED";
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING_TRACK_INFO = 3;

    /**
     * Error text for a playlist link load, cleared before each load and after
     * handlePlaylistLoaded.
     */
    String loadError;
    /**
     * Fields shown by the track info dialog; updateTrackInfoViews copies them into its views in
     * this order.
     */
    String trackName = "", trackTitle = "", trackArtist = "", trackAlbum = "", trackExtra = "", trackUrl = "";
    boolean showTrackInfo;

    private View trackInfoView;
    private TextView statusView;
    private ArrayAdapter<String> trackAdapter;
    private Playlist shown;
    private MediaLoader mediaLoader;
    /**
     * Null until the bind connects and after a disconnect, so every use checks it; lookups then
     * fall back to the track's own URL.
     */
    AudioCacheService cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Points the service at this screen's cache file as soon as it is bound.
            cache.setCurrentFile(CACHE_FILE, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both a load and a finished expansion redraw the list from the manager's current
            // playlist.
            if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
                showTracks(Audioplayer_1610634462_3444514723_PlaylistManager.getCurrentPlaylist());
            } else if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
                expandFromResources();
            } else if (action.startsWith("galvetor.com.AudioCache.broadcast.")) {
                if (action.endsWith(".ERROR")) {
                    // a download's or a delete's message comes in ERROR_MESSAGE; a cache file's error has none
                    String message = intent.getStringExtra("galvetor.com.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) setStatus(message);
                    return;
                }
                // FROM_URI is shown as the track's title when the shown playlist has it, else as
                // the URL itself.
                String item = nameOf(intent.getStringExtra("galvetor.com.extra.FROM_URI"));
                // Any other cache broadcast that reaches here is DELETED, since the filter admits
                // only DOWNLOADED, DELETED and ERROR.
                setStatus(getString(action.endsWith(".DOWNLOADED") ? R.string.audio_status_downloaded : R.string.audio_status_deleted, item));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1610634462_3444514723_activity_title);
        statusView = findViewById(R.id.audio_status);
        trackAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.audio_list);
        list.setAdapter(trackAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(position);
            }
        });
        registerForContextMenu(list);

        // The receiver is registered before the playlist load starts, so the manager's answer is
        // not missed.
        IntentFilter filter = new IntentFilter();
        for (String what : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(MANAGER + "broadcast." + what);
        }
        for (String what : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction("galvetor.com.AudioCache.broadcast." + what);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Started and also bound: a started service outlives the unbindService in onDestroy, while
        // the bind gives direct access.
        startService(new Intent("galvetor.com.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(Audioplayer_1610634462_3444514723_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        // Handles a launch by an autoplay PendingIntent the same way as a later one delivered to
        // onNewIntent.
        onNewIntent(getIntent());
    }

    /** A finished download with autoplay comes back here to play the kept copy. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && ACTION_PLAY_CACHED.equals(intent.getAction())) {
            play(new AudioItem(intent.getStringExtra(Intent.EXTRA_TITLE), intent.getDataString()));
        }
    }

    @Override
    public void onStop() {
        // Asks the cache service to save its map each time the screen stops being visible, with
        // ONLY_IF_CHANGED set.
        startService(new Intent("galvetor.com.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class)
                .putExtra("galvetor.com.extra.ONLY_IF_CHANGED", true));
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancels a playlist link load still running before the receiver and the cache binding are
        // released.
        if (mediaLoader != null) mediaLoader.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** The first time there is no saved playlist: a base one is expanded from the arrays, then saved. */
    private void expandFromResources() {
        // The manager's current playlist is set to the base one first. The EXPAND request then
        // passes the four arrays' resource ids, the playlist file and SAVE_AFTER_EXPANDING, and
        // the receiver redraws the list on PLAYLIST_EXPANDED.
        Audioplayer_1610634462_3444514723_PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander("Audioplayer_1610634462_3444514723", getString(R.string.Audioplayer_1610634462_3444514723_activity_title)).build());
        startService(new Intent(MANAGER + "action.EXPAND", null, this, Audioplayer_1610634462_3444514723_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1610634462_3444514723_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1610634462_3444514723_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1610634462_3444514723_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1610634462_3444514723_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showTracks(Playlist playlist) {
        // Kept so that positions from the list map back to the same playlist's tracks.
        shown = playlist;
        // A null playlist leaves the list empty.
        trackAdapter.clear();
        if (playlist != null) {
            for (Playlist.Track track : playlist.tracks) trackAdapter.add(track.title);
        }
    }

    private Playlist.Track track(int position) {
        // Null for a position outside the shown playlist, including -1 from a missing menu info,
        // and when nothing is shown.
        return (shown != null && position >= 0 && position < shown.tracks.size()) ? shown.tracks.get(position) : null;
    }

    private String nameOf(String url) {
        if (shown != null) {
            for (Playlist.Track track : shown.tracks) {
                // The first track with that file wins; no match returns the URL unchanged.
                if (track.file.equals(url)) return track.title;
            }
        }
        return url;
    }

    private void setStatus(String status) {
        statusView.setText(status);
    }

    void play(int position) {
        Playlist.Track track = track(position);
        if (track == null) return;
        AudioItem item = new AudioItem(track.title, track.file);
        // m3u and pls tracks are playlist links: MediaLoader reads them and handlePlaylistLoaded
        // plays their first URL. Any other type plays directly.
        if ("m3u".equalsIgnoreCase(track.trackType) || "pls".equalsIgnoreCase(track.trackType)) {
            // Cleared so an error left from an earlier link is not shown for this one.
            loadError = null;
            setStatus(getString(R.string.audio_status_opening, item.name));
            mediaLoader = new MediaLoader();
            mediaLoader.load(item.url, new AudioplayerLoadListener(this, item));
        } else {
            play(item);
        }
    }

    /** Plays the kept copy of the track when the cache has one. */
    private void play(AudioItem item) {
        String source = (cache != null && cache.isCached(item.url)) ? cache.getItemPath(item.url) : item.url;
        startService(AudioService.createPlayIntent(this, source));
        setStatus(getString(R.string.audio_status_playing, item.name));
        Analytics.trackEvent("Audio", "Play", item.name);
    }

    void handlePlaylistLoaded(AudioItem item, MediaResult result) {
        if (!result.isEmpty()) {
            // Only the first URL of the list is played.
            play(new AudioItem(item.name, result.urls.get(0)));
        } else if (loadError != null) {
            setStatus(loadError);
            Toast.makeText(this, loadError, Toast.LENGTH_LONG).show();
        }
        // Reset in both cases so the next load starts without an error.
        loadError = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.stop) {
            // The status is set to stopped without waiting for the service.
            startService(new Intent(AudioService.ACTION_STOP, null, this, AudioService.class));
            setStatus(getString(R.string.audio_status_stopped));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        getMenuInflater().inflate(R.menu.audioplayer_track_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu info is null when the menu was not opened from a list row; position -1 then yields
        // no track and super handles the item.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Playlist.Track track = track(info != null ? info.position : -1);
        if (track == null) return super.onContextItemSelected(item);
        int id = item.getItemId();
        if (id == R.id.track_info) {
            showTrackInfo(new AudioItem(track.title, track.file), track.trackType);
        } else if (id == R.id.download_track) {
            // The autoplay intent brings back this screen with PLAY_CACHED, the track's URL as
            // data and its title, which onNewIntent then plays.
            Intent autoplay = new Intent(ACTION_PLAY_CACHED, android.net.Uri.parse(track.file), this, getClass())
                    .putExtra(Intent.EXTRA_TITLE, track.title);
            // FLAG_IMMUTABLE is only set from Android M, where it exists. FLAG_UPDATE_CURRENT
            // replaces the extras of an equal pending intent, such as a repeated download of the
            // same track.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            startService(new Intent("galvetor.com.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class)
                    .putExtra("galvetor.com.extra.FROM_URI", track.file)
                    .putExtra("galvetor.com.extra.AUTOPLAY", true)
                    .putExtra("galvetor.com.extra.AUTOPLAY_INTENT", PendingIntent.getActivity(this, 0, autoplay, flags)));
            setStatus(getString(R.string.audio_status_downloading, track.title));
        } else if (id == R.id.delete_track) {
            // No status is set here; the DELETED or ERROR broadcast sets it.
            startService(new Intent("galvetor.com.AudioCache.action.DELETE", null, this, AudioCacheService.class)
                    .putExtra("galvetor.com.extra.FROM_URI", track.file));
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /** Reads the track's metadata off the main thread; an "asset" track through its AssetFileDescriptor. */
    void showTrackInfo(final AudioItem item, final String trackType) {
        // Shown at once, before the thread starts.
        showDialog(DIALOG_READING_TRACK_INFO);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // Asset tracks are read from the APK through a descriptor with offset and
                    // length, cached tracks from their local copy, and others from the URL with no
                    // extra headers.
                    if ("asset".equalsIgnoreCase(trackType)) {
                        AssetFileDescriptor fd;
                        try {
                            fd = getAssets().openFd(item.url);
                        } catch (IOException e) {
                            runOnUiThread(new AudioplayerTrackInfoErrorTask(Audioplayer_1610634462_3444514723.this, item));
                            // Returning here still runs the finally block, which releases the
                            // retriever.
                            return;
                        }
                        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    } else if (cache != null && cache.isCached(item.url)) {
                        retriever.setDataSource(cache.getItemPath(item.url));
                    } else {
                        retriever.setDataSource(item.url, new HashMap<String, String>());
                    }
                    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    // Null when none of title, artist and album is present; any one of them yields
                    // a TrackMetadata.
                    final TrackMetadata metadata = (title == null && artist == null && album == null) ? null : new TrackMetadata(title, artist, album);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AudioplayerTrackInfoListener(Audioplayer_1610634462_3444514723.this, item).onTrackInfo(metadata);
                        }
                    });
                } catch (RuntimeException e) {
                    // setDataSource and extractMetadata report failure with runtime exceptions,
                    // handled here on the main thread.
                    runOnUiThread(new AudioplayerUnableToGetInfoTask(Audioplayer_1610634462_3444514723.this));
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException | RuntimeException e) {
                        // nothing more to free
                    }
                }
            }
        }, "TrackInfo").start();
    }

    void resetTrackInfo() {
        // Clears every field so a new lookup does not show values from the last track.
        trackName = trackTitle = trackArtist = trackAlbum = trackExtra = trackUrl = "";
        showTrackInfo = false;
    }

    /** Drops the last info dialog, so that the next one is built from the current fields. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    void updateTrackInfoViews() {
        // Null until the info dialog has been built once.
        if (trackInfoView == null) return;
        // ids and values are parallel: index i of one goes with index i of the other.
        int[] ids = {R.id.track_name, R.id.track_title, R.id.track_artist, R.id.track_album, R.id.track_extra, R.id.track_url};
        String[] values = {trackName, trackTitle, trackArtist, trackAlbum, trackExtra, trackUrl};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) trackInfoView.findViewById(ids[i])).setText(values[i]);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING_TRACK_INFO) {
            ProgressDialog reading = new ProgressDialog(this);
            reading.setMessage(getString(R.string.reading_track_info));
            reading.setIndeterminate(true);
            return reading;
        }
        if (id == DIALOG_TRACK_INFO) {
            // A new view is inflated each time the dialog is built, which is why
            // prepareTrackInfoDialog removes the old dialog.
            trackInfoView = getLayoutInflater().inflate(R.layout.audioplayer_track_info, null);
            updateTrackInfoViews();
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1610634462_3444514723_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // No parent names and isParentReachable false, so this screen shows no Up arrow and Up
        // falls through to the base handling.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The base onCreate looks up R.id.toolbar in audioplayer_main and makes it the action bar.
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audioplayer_main);
    }
}
