/*
 * The playlist is static, set by playlistLoaded and playlistExpanded and read by getPlaylist, so
 * it lives apart from any service instance. Playing always releases the previous MediaPlayer
 * first, so at most one exists. The new player starts itself once asynchronous preparation
 * completes.
 */
package galvetor.com;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * The player's service: a started service around one MediaPlayer. PLAY (with the URL or path of
 * the audio in the URL extra) plays it from the start, STOP stops and ends the service. It records the playlist it plays from; when that playlist is expanded,
 * it takes the expanded one that the playlist manager hands it.
 */
public class AudioService extends Service {
    /**
     * Volatile so a write from one thread is seen by readers on another.
     */
    private static volatile Playlist playlist;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        Playlist current = playlist;
        // Example: with current id "A", an expansion with id "B" is ignored; only the same id, or
        // no playlist yet, takes the expansion.
        if (current == null || current.id.equals(expanded.id)) {
            playlist = expanded;
        }
    }

    /** The playlist to play from, the expanded one once an expansion of it has finished. */
    static Playlist getPlaylist() {
        return playlist;
    }

    static final String ACTION_PLAY = "galvetor.com.AudioService.action.PLAY";
    static final String ACTION_STOP = "galvetor.com.AudioService.action.STOP";
    static final String EXTRA_URL = "galvetor.com.AudioService.extra.URL";

    private MediaPlayer player;

    /** The audio now playing or being prepared, or null. */
    String playing;

    static Intent createPlayIntent(android.content.Context context, String url) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_URL, url);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(EXTRA_URL));
        } else if (ACTION_STOP.equals(action)) {
            release();
            stopSelf();
        }
        // NOT_STICKY: if the process is killed the service is not restarted, and playback stays
        // stopped.
        return START_NOT_STICKY;
    }

    private void play(String url) {
        release();
        player = new MediaPlayer();
        try {
            // setDataSource takes a URL or a local path; a bad source throws and leaves nothing
            // playing.
            player.setDataSource(url);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Runs when preparation finishes, so play returns before any audio starts.
                    mp.start();
                }
            });
            player.prepareAsync();
            playing = url;
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "cannot play " + url, e);
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared together with the player, so playing is null whenever no player is set up.
        playing = null;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
