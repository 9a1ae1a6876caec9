/*
 * Checks that TweetItem builds the app-scheme and web URLs for a tweet and its user from a status
 * parsed by twitter4j. It also checks that an item built without a status falls back to empty
 * strings and an id of -1.
 */
package galvetor.com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import twitter4j.TwitterObjectFactory;

public class TweetItemTest {
    @Test
    public void urlsInAppAndWebFormAndWithoutStatus() throws Exception {
        TweetItem item = new TweetItem(TwitterObjectFactory.createStatus(
                "{\"id\":42,\"text\":\"hi\",\"created_at\":\"Mon Dec 14 10:00:00 +0000 2026\","
                + "\"user\":{\"id\":7,\"name\":\"Abc Def\",\"screen_name\":\"abc\"}}"), null);
        // The app-scheme form uses only the status id, while the web form needs the screen name
        // too.
        assertEquals("twitter://tweet?status_id=42", item.getUrl(true));
        assertEquals("https://mobile.twitter.com/abc/status/42", item.getUrl(false));
        assertEquals("twitter://user?screen_name=abc", item.getUserUrl(true));
        assertEquals("https://mobile.twitter.com/abc", item.getUserUrl(false));

        // A null status gives empty URLs and text and an id of -1, rather than throwing.
        TweetItem empty = new TweetItem(null, null);
        assertEquals("", empty.getUrl(false));
        assertEquals("", empty.getUserUrl(true));
        assertEquals(-1, empty.getId());
        assertEquals("", empty.getText());
    }
}
