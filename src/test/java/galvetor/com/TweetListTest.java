/*
 * Tests the tweet list screen against a local TwitterApiServer that serves a temporary copy of a
 * JSON stub, with twitter4j pointed at it through system properties. Each test opens the activity,
 * waits through Host.await until the loading flag clears, and then checks the adapter, the row
 * views, toasts or started intents. Rewriting the temp file changes what the server returns on the
 * next call. serve replaces the server to reset its request budget.
 */
package galvetor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import twitter4j.Paging;
import twitter4j.TwitterObjectFactory;
import twitterapi.TwitterApiServer;

@RunWith(RobolectricTestRunner.class)
public class TweetListTest {
    private File data;
    private TwitterApiServer server;
    private Twitter_1610631865_f0782d3eb8 screen;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // A temporary copy, so tests can add tweets without touching the stub.
        data = File.createTempFile("timeline", ".json");
        Files.copy(new File("stubs/twitterapi/timeline.json").toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Allows ten requests.
        serve(10);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(int budget) throws Exception {
        if (server != null) server.stop();
        // The third argument is 3,600,000, which is one hour in milliseconds.
        server = new TwitterApiServer(data, budget, 60 * 60 * 1000L);
        // Set before open, so the client the screen creates talks to the local server.
        System.setProperty("twitter4j.restBaseURL", server.baseUrl() + "1.1/");
        System.setProperty("twitter4j.oauth2.tokenURL", server.baseUrl() + "oauth2/token");
    }

    private void open() throws Exception {
        screen = Robolectric.buildActivity(Twitter_1610631865_f0782d3eb8.class).setup().get();
        // setup runs create, start and resume. The first load finishes off the main thread, so
        // await keeps settling until loading is false.
        Host.await(() -> !screen.loading);
    }

    private TweetListAdapter.TweetViewHolder row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Nothing lays out the list in these tests, so it is measured and laid out by hand; the
        // 4000-pixel height lets rows below the first get holders too.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return (TweetListAdapter.TweetViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static TweetItem tweet(long id, String text, String entities) throws Exception {
        // The JSON is built by concatenation, so text must not contain quotes or backslashes.
        return new TweetItem(TwitterObjectFactory.createStatus("{\"id\":" + id + ",\"text\":\"" + text + "\",\"entities\":" + entities
                + ",\"user\":{\"id\":9,\"name\":\"N\",\"screen_name\":\"n\"}}"), null);
    }

    @Test
    public void firstLoadShowsTheUsersTweetsNewestFirstWithColouredEntities() throws Exception {
        open();
        assertEquals(4, screen.tweetAdapter.getItemCount());
        // Newest first: the top item is 5006 and the fourth is 5001.
        assertEquals(5006, screen.tweetAdapter.getTweet(0).getId());
        assertEquals(5001, screen.tweetAdapter.getTweet(3).getId());
        TweetListAdapter.TweetViewHolder holder = row(0);
        assertEquals("Galvetor", holder.nameView.getText().toString());
        assertEquals("@galvetor", holder.screenNameView.getText().toString());
        assertFalse(holder.dateView.getText().toString().isEmpty());
        Spanned text = (Spanned) holder.descriptionView.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length); // @audiofan and the link
        assertEquals(ThemeAttrs.resolveColor(screen, R.attr.colorAccent), spans[0].getForegroundColor());
        assertEquals("@audiofan", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        // The thumbnail loads asynchronously, so the test settles until the drawable is set.
        Host.await(() -> ((ImageView) row(0).thumbnailView).getDrawable() != null);

        // the row bound again to an item with no tweet shows nothing of the tweet before
        holder = row(0);
        // Rebinding the same holder to an item with no tweet checks that binding clears every
        // field instead of keeping the previous tweet's values.
        screen.tweetAdapter.tweets.set(0, new TweetItem(null, null));
        screen.tweetAdapter.onBindViewHolder(holder, 0);
        assertEquals("", "" + holder.nameView.getText() + holder.screenNameView.getText() + holder.descriptionView.getText() + holder.dateView.getText());
        assertNull(holder.thumbnailView.getDrawable());
    }

    @Test
    public void refreshAddsNewerTweetsOnTopAndScrollingEndAsksForOlder() throws Exception {
        open();
        // Puts two tweets at the head of the stub's tweets array, so the next refresh returns
        // them.
        String json = new String(Files.readAllBytes(data.toPath())).replace("\"tweets\": [",
                "\"tweets\": [{\"id\": 5007, \"user\": \"galvetor\", \"created_at\": \"2026-12-15T09:00:00Z\", \"text\": \"New #one\"},"
                + "{\"id\": 5008, \"user\": \"galvetor\", \"created_at\": \"2026-12-15T10:00:00Z\", \"text\": \"Newer\"},");
        Files.write(data.toPath(), json.getBytes());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Host.await(() -> !screen.loading);
        // The original 4 plus 2 newer gives 6, with 5008 on top.
        assertEquals(6, screen.tweetAdapter.getItemCount());
        assertEquals(5008, screen.tweetAdapter.getTweet(0).getId());
        assertEquals(5007, screen.tweetAdapter.getTweet(1).getId());
        assertEquals(5006, screen.tweetAdapter.getTweet(2).getId());

        // older: below the oldest shown, appended in the order received
        screen.onTweetsLoaded(Arrays.asList(tweet(4000, "a", "{}"), tweet(3000, "b", "{}")), null, false, null);
        // Calls onTweetsLoaded directly. false means older, so the two tweets go after the
        // existing six, at positions 6 and 7.
        assertEquals(4000, screen.tweetAdapter.getTweet(6).getId());
        assertEquals(3000, screen.tweetAdapter.getTweet(7).getId());
        // newer: the tweet at the since id is already shown, and no paging adds nothing
        Paging since = new Paging();
        // Tweet 5008 is already on top, so that copy is dropped and only 5010 and 5009 are added,
        // giving 8 + 2 = 10. The next batch, with null paging, adds none.
        since.setSinceId(5008);
        screen.onTweetsLoaded(Arrays.asList(tweet(5010, "c", "{}"), tweet(5009, "d", "{}"), tweet(5008, "e", "{}")), null, true, since);
        screen.onTweetsLoaded(Arrays.asList(tweet(5011, "f", "{}")), null, true, null);
        assertEquals(10, screen.tweetAdapter.getItemCount());
        assertEquals(5010, screen.tweetAdapter.getTweet(0).getId());
        assertEquals(5009, screen.tweetAdapter.getTweet(1).getId());
        assertEquals(5008, screen.tweetAdapter.getTweet(2).getId());
    }

    @Test
    public void aSpanPastTheEndIsShiftedBack() throws Exception {
        open();
        // A hashtag at indices 7 to 12 on a 10-character text is moved back, keeping its length of
        // 5, to 5 through 10.
        screen.onTweetsLoaded(Arrays.asList(tweet(6000, "0123456789", "{\"hashtags\":[{\"text\":\"x\",\"indices\":[7,12]}]}")), null, true, new Paging());
        Spanned text = (Spanned) row(0).descriptionView.getText();
        ForegroundColorSpan span = text.getSpans(0, 10, ForegroundColorSpan.class)[0];
        assertEquals(5, text.getSpanStart(span));
        assertEquals(10, text.getSpanEnd(span));
    }

    @Test
    public void aTapOpensTheTweetInTheAppElseTheWebElseSaysSo() throws Exception {
        open();
        // With activity checks on, an intent that nothing resolves fails, so the first click finds
        // neither an app nor a browser and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(1).itemView.performClick();
        assertEquals("No app can open this tweet", ShadowToast.getTextOfLatestToast());

        // Registering an activity with a view filter for the app scheme lets the tweet's app URL
        // resolve. The second click therefore opens it, with the package set.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.twitter.android", "Main"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(new ComponentName("com.twitter.android", "Main"),
                new IntentFilter(Intent.ACTION_VIEW) {{ addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("twitter"); }});
        row(1).itemView.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        // Row 1 holds tweet 5004 from the stub.
        assertEquals("twitter://tweet?status_id=5004", opened.getDataString());
        assertEquals("com.twitter.android", opened.getPackage());
    }

    @Test
    public void theContextMenuSharesAndFollows() throws Exception {
        open();
        // Share starts a chooser that wraps an intent whose text is the tweet followed by the
        // author's name and screen name.
        screen.onContextItemSelected(new RoboMenuItem(R.id.share) {{ setGroupId(2); }});
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Thanks @audiofan! More tracks soon #music -- Galvetor (@galvetor)", share.getStringExtra(Intent.EXTRA_TEXT));

        // Follow opens the user's app-scheme URL.
        screen.onContextItemSelected(new RoboMenuItem(R.id.follow_user) {{ setGroupId(2); }});
        assertEquals("twitter://user?screen_name=galvetor", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void aRateLimitIsShownAndItsRetryTimeStopsFurtherCalls() throws Exception {
        // A budget of 1 makes the server refuse further calls, so the second refresh ends in a
        // rate-limit toast and stores a retry time.
        serve(1);
        open();
        screen.refreshTweets();
        Host.await(() -> !screen.loading);
        screen.refreshTweets();
        Host.await(() -> !screen.loading);
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Too many requests to Twitter. Try again in \\d+ minutes."));
        // The retry time is stored as a millisecond string and must lie in the future.
        long retry = Long.parseLong(screen.getRetryTime());
        assertTrue(retry > System.currentTimeMillis());

        // The new server has a full budget and a newer tweet, but the stored retry time still lies
        // ahead. The refresh therefore only adds one toast, and the list stays at 4.
        serve(10); // a fresh budget and a newer tweet, but the stored time still lies ahead
        Files.write(data.toPath(), new String(Files.readAllBytes(data.toPath())).replace("\"tweets\": [",
                "\"tweets\": [{\"id\": 5009, \"user\": \"galvetor\", \"created_at\": \"2026-12-15T09:00:00Z\", \"text\": \"x\"},").getBytes());
        int toasts = ShadowToast.shownToastCount();
        screen.refreshTweets();
        Host.await(() -> !screen.loading);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(4, screen.tweetAdapter.getItemCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Too many requests"));

        // 150000 ms is 2.5 minutes and shows as 2, so the count is rounded down; a time already
        // past shows 1, so 1 is the floor.
        screen.showRateLimit(new Date(System.currentTimeMillis() + 150000));
        assertEquals("Too many requests to Twitter. Try again in 2 minutes.", ShadowToast.getTextOfLatestToast());
        screen.showRateLimit(new Date(System.currentTimeMillis() - 5000));
        assertEquals("Too many requests to Twitter. Try again in 1 minutes.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedCallShowsItsMessageAndEndsTheLoad() throws Exception {
        // With the server stopped before opening, the first call fails; the load still ends, with
        // no items and a toast.
        server.stop();
        open();
        assertEquals(0, screen.tweetAdapter.getItemCount());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(screen.loading);
    }
}
