/*
 * Drives every launcher activity of the app under Robolectric against local servers: a Twitter API
 * server answering from a stored timeline, and an HTTP server for the player's audio. Both servers
 * and the shadows for the media player and metadata reader are set up before the first screen is
 * built, so loads started during setup find them. Each screen is then built and given time to
 * finish its background work, and its visible views and any new toast are printed.
 */
package galvetor.com;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The app's start under Robolectric (README): does the host's part only. It opens each launcher
 * screen that the manifest declares, lets its loads finish and prints what the screen shows.
 * Not a test; run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The stand-in for the Twitter REST API, and twitter4j's own settings that point at it.
        twitterapi.TwitterApiServer twitter = new twitterapi.TwitterApiServer(
                new java.io.File("stubs/twitterapi/timeline.json"), 15, 15 * 60 * 1000L);
        // Set as system properties before any TweetLoader runs, so the configuration each loader
        // builds picks up these endpoints.
        System.setProperty("twitter4j.restBaseURL", twitter.baseUrl() + "1.1/");
        System.setProperty("twitter4j.oauth2.tokenURL", twitter.baseUrl() + "oauth2/token");
        // The audio that the player's playlist names (localhost:8765), and what the host's media
        // player and metadata reader make of it.
        LocalServer audio = new LocalServer(8765)
                .serve("/audio/morning.mp3", "audio/mpeg", new byte[2048])
                .serve("/audio/evening.mp3", "audio/mpeg", new byte[4096])
                .serve("/audio/radio.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Live\nstream.mp3\n".getBytes());
        // Every source, whatever its bytes, reports a 180000 ms duration with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Only morning.mp3 gets title, artist and album; other tracks have no metadata.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/audio/morning.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/audio/morning.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Galvetor");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/audio/morning.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        Host.bindServices();
        // Restricting the launcher query to this package keeps other launcher activities in the
        // environment out of the run.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        for (ResolveInfo screen : screens) {
            String name = screen.activityInfo.name;
            System.out.println("== " + name);
            // asSubclass throws ClassCastException if a declared launcher entry is not an
            // Activity.
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume, so its loads have begun
            // before settle runs.
            Activity activity = Robolectric.buildActivity(cls).setup().get();
            settle();
            print(activity.getWindow().getDecorView(), "   ");
            toasts();
        }
        twitter.stop();
        audio.stop();
    }

    /**
     * Count of toasts already printed, kept across screens so each toast is reported once.
     */
    private static int toastsSeen;

    /** Prints the newest toast when one was shown since the last call. */
    static void toasts() {
        // Only the latest toast's text is printed; when two appeared since the last call, the
        // earlier one is skipped.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Lets background work and the main looper run until both are quiet. */
    static void settle() throws InterruptedException {
        // Fifty rounds of a 20 ms sleep then Host.settle(), about a second of sleeping in all;
        // work still going after that is not waited for.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            Host.settle();
        }
    }

    static void print(View view, String indent) {
        // Returning here also skips the whole subtree of a hidden or gone view.
        if (view.getVisibility() != View.VISIBLE) return;
        // Text views with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + "[picture]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children reuse the same indent, so the output is a flat list in child order.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
