package galvetor.com;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player's service. It records the playlist it plays from; when that playlist is expanded,
 * it takes the expanded one from the playlist manager the next time it plays.
 */
public class AudioService extends Service {
    private static volatile Playlist playlist;
    private static volatile boolean expanded;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
        expanded = false;
    }

    static void playlistExpanded(Playlist source) {
        Playlist current = playlist;
        if (current == null || current == source || current.id.equals(source.id)) {
            expanded = true;
        }
    }

    /** The playlist to play from, the expanded one once an expansion of it has finished. */
    static Playlist getPlaylist() {
        if (expanded) {
            Playlist newer = Audioplayer_1610634462_3444514723_PlaylistManager.getCurrentPlaylist();
            if (newer != null) {
                playlist = newer;
                expanded = false;
            }
        }
        return playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
