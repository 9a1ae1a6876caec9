/*
 * Fetches one user timeline page on an AsyncTask. doInBackground builds a twitter4j client, turns
 * each status into a TweetItem and collects display names for authors absent from knownNames, and
 * onPostExecute passes the outcome to the listener on the main thread. The listener also holds the
 * retry time as a string of milliseconds: a rate-limited reply writes it, and later loads read it
 * before any network call. The Result carries tweets and names, a reset time, or a message.
 */
package galvetor.com;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Reads one page of a user's timeline off the main thread and hands the tweets, with the names of
 * their authors, to the screen. While a stored retry time lies ahead it makes no call; a rate limit
 * stores the time at which calls may go on. Every path but a cancel ends in one call to the
 * listener; a cancelled load calls nothing, since its screen has paused or gone.
 */
public class TweetLoader extends AsyncTask<String, Void, TweetLoader.Result> {
    public interface TweetLoadListener {
        String getRetryTime();

        void setRetryTime(String retryTime);

        void showRateLimit(Date resetDate);

        void onTweetsLoaded(List<TweetItem> tweets, HashMap<String, String> nameMap, boolean isNewerTweets, Paging paging);

        void showMessage(String message);
    }

    /**
     * Passed from doInBackground to onPostExecute; a reset time, when set, decides the outcome
     * before message or tweets are looked at.
     */
    static final class Result {
        List<TweetItem> tweets;
        HashMap<String, String> names;
        Date rateLimitReset;
        String message;
    }

    /**
     * Names the screen already has, keyed by screen name; only read here, to leave known authors
     * out of the names handed back.
     */
    private final ConcurrentHashMap<String, String> knownNames;
    private final TweetLoadListener listener;
    private final String consumerKey, consumerSecret, accessToken, accessSecret;
    private final Paging paging;
    private final boolean isNewerTweets;

    public TweetLoader(ConcurrentHashMap<String, String> knownNames, TweetLoadListener listener, String consumerKey, String consumerSecret,
                       String accessToken, String accessSecret, Paging paging, boolean isNewerTweets) {
        this.knownNames = knownNames;
        this.listener = listener;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.accessToken = accessToken;
        this.accessSecret = accessSecret;
        this.paging = paging;
        this.isNewerTweets = isNewerTweets;
    }

    /** The stored retry time, in milliseconds, or 0 when none is stored. */
    private long retryTime() {
        try {
            String stored = listener.getRetryTime();
            // Null or empty means no stored limit; a string that is not a number also yields 0
            // through the catch, so it never delays a load.
            return (stored == null || stored.length() == 0) ? 0 : Long.parseLong(stored);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Twitter twitter() throws TwitterException {
        // The endpoints come from twitter4j's own settings (twitter4j.properties or system properties).
        ConfigurationBuilder config = new ConfigurationBuilder()
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret);
        // Without an access token the client uses application-only auth, signing calls with the
        // consumer key and secret alone.
        boolean appOnly = accessToken == null || accessToken.length() == 0;
        if (appOnly) {
            config.setApplicationOnlyAuthEnabled(true);
        } else {
            config.setOAuthAccessToken(accessToken).setOAuthAccessTokenSecret(accessSecret);
        }
        Twitter twitter = new TwitterFactory(config.build()).getInstance();
        if (appOnly) {
            // The bearer token must be fetched before the first timeline call; a failure here
            // surfaces as a TwitterException in doInBackground.
            twitter.getOAuth2Token();
        }
        return twitter;
    }

    @Override
    protected Result doInBackground(String... screenNames) {
        Result result = new Result();
        long retry = retryTime();
        // A retry time still ahead returns at once with only the reset set, so no request is sent
        // and onPostExecute shows the limit; once the clock passes it, loading goes on without
        // clearing the stored value.
        if (retry > System.currentTimeMillis()) {
            result.rateLimitReset = new Date(retry);
            return result;
        }
        try {
            Twitter twitter = twitter();
            // Only the first screen name passed to execute is used; with no paging the library's
            // default page is fetched.
            ResponseList<twitter4j.Status> statuses = (paging != null)
                    ? twitter.getUserTimeline(screenNames[0], paging)
                    : twitter.getUserTimeline(screenNames[0]);
            result.tweets = new ArrayList<>();
            result.names = new HashMap<>();
            for (twitter4j.Status status : statuses) {
                User user = status.getUser();
                result.tweets.add(new TweetItem(status, (user != null) ? user.getBiggerProfileImageURL() : null));
                // An author met twice in one page is put twice under the same key, so names holds
                // one entry per new screen name.
                if (user != null && !knownNames.containsKey(user.getScreenName())) {
                    result.names.put(user.getScreenName(), user.getName());
                }
            }
        } catch (TwitterException e) {
            if (e.exceededRateLimitation() && e.getRateLimitStatus() != null) {
                // The reset time comes in epoch seconds; times 1000 gives the milliseconds that
                // retryTime parses back, e.g. 2000 s is stored as "2000000".
                long reset = e.getRateLimitStatus().getResetTimeInSeconds() * 1000L;
                listener.setRetryTime(String.valueOf(reset));
                result.rateLimitReset = new Date(reset);
            } else {
                // Prefers the API's own error text, falling back to the exception message.
                result.message = e.getErrorMessage() != null ? e.getErrorMessage() : e.getMessage();
            }
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so message is always set
            // here and showMessage runs.
            result.message = String.valueOf(e.getMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        // A rate limit returns before onTweetsLoaded, so the screen gets no list update for that
        // load.
        if (result.rateLimitReset != null) {
            listener.showRateLimit(result.rateLimitReset);
            return;
        }
        if (result.message != null) {
            listener.showMessage(result.message);
        }
        // Also reached after showMessage, then with whatever tweets and names the failed load
        // left, null when it failed before the reply.
        listener.onTweetsLoaded(result.tweets, result.names, isNewerTweets, paging);
    }
}
