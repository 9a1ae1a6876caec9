/*
 * Shows a Twitter timeline in a RecyclerView, fetching pages through TweetLoader and adding them
 * to a TweetListAdapter. Newer tweets come from pull-to-refresh or the refresh menu item and are
 * inserted at the top, using a since-id taken from the first item. Older tweets come when the end
 * of the list scrolls into view and are appended, using a max-id one below the last item's id. The
 * loading flag, the current loader and the kind of the last fetch are shared by the fetch
 * starters, the loader callbacks and the lifecycle methods, so that only one fetch runs at a time
 * and a fetch cancelled by onPause starts again in onResume.
 */
package galvetor.com;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter_1610631865_f0782d3eb8 extends AndromoActivity implements TweetLoader.TweetLoadListener
{
    /* Twitter Developer Settings - These information are private */
    private final int mode = 0;
    private String consumerKey = "YOUR_CONSUMER_KEY";
    private String consumerSecret = "YOUR_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessSecret = "";
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";

    int colorTheme = -1;
    private static ParentChecker parentChecker = new ParentChecker();
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetListAdapter tweetAdapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Passed to every TweetLoader; onTweetsLoaded merges the names each fetch returns into it,
     * adding only keys that are not already present.
     */
    private final ConcurrentHashMap<String, String> nameMap = new ConcurrentHashMap<>(20);
    private Toast toast = null;
    private boolean ready = false;
    private boolean paused = false;

    boolean loading = false;
    private TweetLoader loadTask = null;
    // The kind of the last fetch started, for onResume to start again one that onPause cancelled.
    private boolean fetchingNewer = false;

    private Intent createShareIntent(final int position)
    {
        if (position < 0)
            return null;

        if (tweetAdapter != null && tweetAdapter.getItemCount() > 0)
        {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            TweetItem item = null;

            try
            {
                // An index past the end is treated like a missing item, so the method returns null
                // instead of throwing.
                item = tweetAdapter.getTweet(position);
            }
            catch (IndexOutOfBoundsException e)
            {
                item = null;
            }

            if (item != null)
            {
                String tweetText = "";
                if (item.hasStatus())
                    tweetText = item.getText() + " -- " + item.getDisplayName() + " (@" + item.getScreenName() + ")";

                if (tweetText != null && !tweetText.equals(""))
                {
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, tweetText);
                    return Intent.createChooser(shareIntent, getString(R.string.share_using));
                }
            }
        }
        return null;
    }

    /**
     * Remembers the task so that stopLoading can cancel it, and remembers its kind so that
     * onResume can repeat it. The loader gets the shared name map and this activity as its
     * listener, and results come back through onTweetsLoaded or showRateLimit.
     */
    private void startTweetFetch(Paging paging, boolean isNewerTweets)
    {
        TweetLoader fetchTask = new TweetLoader(nameMap, this, consumerKey, consumerSecret, accessToken, accessSecret, paging, isNewerTweets);
        loadTask = fetchTask;
        fetchingNewer = isNewerTweets;
        fetchTask.execute(screenName);
    }

    private void startLoading()
    {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    /**
     * Besides hiding both progress indicators, this cancels and forgets any running loader. It
     * leaves the loading flag as it is, which is how onResume can tell that a paused fetch was
     * interrupted.
     */
    private void stopLoading()
    {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Returns null when the list is empty or the last item has no status, so the first page in
     * onCreate is fetched with null paging. Otherwise the max-id is the last id minus one so that
     * the last tweet is not fetched again; for example, a last id of 500 gives a max-id of 499.
     */
    private Paging getOlderPaging()
    {
        Paging pagingOlder = null;

        if (tweetAdapter != null)
        {
            int positionOfLast = tweetAdapter.getItemCount() - 1;
            if (positionOfLast >= 0)
            {
                try
                {
                    if (positionOfLast < tweetAdapter.getItemCount())
                    {
                        TweetItem lastTweet = tweetAdapter.getTweet(positionOfLast);
                        if (lastTweet != null && lastTweet.hasStatus())
                        {
                            pagingOlder = new Paging();
                            pagingOlder.setMaxId(lastTweet.getId() - 1); // not inclusive
                        }
                    }
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return pagingOlder;
    }

    /**
     * Always returns a Paging. The since-id is set only when the first item has a status;
     * otherwise the Paging is left empty. onTweetsLoaded skips any returned tweet whose id equals
     * this since-id.
     */
    private Paging getNewerPaging()
    {
        Paging pagingNewer = new Paging();

        if (tweetAdapter != null)
        {
            try
            {
                if (tweetAdapter.getItemCount() > 0)
                {
                    TweetItem firstTweet = tweetAdapter.getTweet(0);
                    if (firstTweet != null && firstTweet.hasStatus())
                        pagingNewer.setSinceId(firstTweet.getId());
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }
        }

        return pagingNewer;
    }

    final void refreshTweets()
    {
        // The loading flag allows one fetch at a time. Only onTweetsLoaded, showRateLimit and
        // onResume (for a fetch that onPause cancelled) clear it.
        if (!loading)
        {
            loading = true;
            startLoading();
            startTweetFetch(getNewerPaging(), true);
        }
    }

    /**
     * Uses the same one-at-a-time guard as refreshTweets. It is called for the first page in
     * onCreate, from the scroll listener and from onResume.
     */
    final void loadOlderTweets()
    {
        if (!loading)
        {
            loading = true;
            startLoading();
            startTweetFetch(getOlderPaging(), false);
        }
    }

    @Override
    public final String getRetryTime()
    {
        String retryTime = "";
        // The retry time is kept as a string under RETRY_TIME in the private TWITTER_PREFS file;
        // an empty string is returned when nothing has been stored.
        SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);

        if (prefs != null)
            retryTime = prefs.getString("RETRY_TIME", "");
        return retryTime;
    }

    @Override
    public final void setRetryTime(String retryTime)
    {
        // A null retry time leaves the stored value unchanged.
        if (retryTime != null)
        {
            final SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putString("RETRY_TIME", retryTime);
                    // commit writes synchronously, so a getRetryTime call made afterwards reads
                    // the new value.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void showRateLimit(Date resetDate)
    {
        String message;
        long timeUntilReset = resetDate.getTime() - System.currentTimeMillis();

        // Any nonzero difference gives the minutes message. Minutes are rounded down with a
        // minimum of 1, so 150000 ms shows 2 and 30000 ms, or a reset already in the past, shows
        // 1. Only an exact zero shows the clock time instead.
        if (timeUntilReset != 0)
        {
            long minutesUntilReset = timeUntilReset / 60000;
            if (minutesUntilReset <= 0)
                minutesUntilReset = 1;

            message = getString(R.string.twitter_rate_limit_exceeded_minutes, minutesUntilReset);
        }
        else
        {
            // Formats the reset time on a 12-hour clock with seconds and an AM/PM marker, in the
            // device's default time zone.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss aa");
            dateFormat.setTimeZone(TimeZone.getDefault());

            message = getString(R.string.twitter_rate_limit_exceeded_time, dateFormat.format(resetDate));
        }
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null)
            toast.show();

        // Ends this fetch so that a later refresh or scroll can try again.
        stopLoading();
        loading = false;
    }

    @Override
    public final void onTweetsLoaded(List<TweetItem> tweets, HashMap<String, String> nameMap, boolean isNewerTweets, Paging paging)
    {
        if (tweetAdapter != null && tweets != null)
        {
            // Walks the result from the end and inserts each tweet at index 0, so a result a, b, c
            // is inserted as c, then b, then a. This leaves a, b, c above the old items in their
            // original order. Tweets with no status are skipped, as is the tweet whose id equals
            // the since-id (the current first item), and nothing is inserted when paging is null.
            if (isNewerTweets)
            {
                ListIterator<TweetItem> listIterator = tweets.listIterator(tweets.size());

                while (listIterator.hasPrevious())
                {
                    TweetItem tweetItem = listIterator.previous();

                    if (tweetItem != null && tweetItem.hasStatus() && paging != null && tweetItem.getId() != paging.getSinceId())
                    {
                        tweetAdapter.tweets.add(0, tweetItem);
                        tweetAdapter.notifyItemInserted(0);
                    }
                }
            }
            else
            {
                // Older tweets are appended in the order received, each one notified at its new
                // last index. No status or null check is applied here.
                for (TweetItem tweetItem : tweets)
                {
                    tweetAdapter.tweets.add(tweetItem);
                    tweetAdapter.notifyItemInserted(tweetAdapter.getItemCount() - 1);
                }
            }
        }

        // Names that are already known keep their current value.
        if (nameMap != null)
        {
            for (Map.Entry<String, String> entry : nameMap.entrySet())
            {
                String currentScreenName = this.nameMap.get(entry.getKey());
                if (currentScreenName == null)
                    this.nameMap.put(entry.getKey(), entry.getValue());
            }
        }

        // The finished loader is cleared first so that stopLoading does not cancel it.
        loadTask = null;
        stopLoading();
        loading = false;
    }

    @Override
    public final void showMessage(String message)
    {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null)
            toast.show();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Twitter_1610631865_f0782d3eb8_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Twitter";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The context menu carries the adapter position in the item's group id.
        final int listPosition = item.getGroupId();
        switch (item.getItemId())
        {

            case R.id.follow_user:
                tweetAdapter.openTweet(this, listPosition, 1);
                return true;
            case R.id.share:
            {
                if (listPosition < 0)
                    return super.onContextItemSelected(item);

                final Intent shareIntent = createShareIntent(listPosition);
                if (shareIntent != null)
                {
                    try
                    {
                        // When no app can handle the share, the exception is swallowed and the
                        // item still counts as handled.
                        startActivity(shareIntent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Twitter_1610631865_f0782d3eb8_activity_title);

        swipeRefresh = findViewById(R.id.swipe_container);

        // -1 marks the theme as not read yet, so it is looked up only once.
        if (colorTheme == -1)
            colorTheme = ThemeUtil.getColorTheme(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        final Resources resources = getApplicationContext().getResources();

        // These fields are static, so every instance of the activity sees the values read last.
        // Only screenName is handed to the loader.
        if (resources != null)
        {
            screenName = resources.getString(R.string.Twitter_1610631865_f0782d3eb8_screen_name);
            listName = resources.getString(R.string.Twitter_1610631865_f0782d3eb8_list_name);
            searchString = resources.getString(R.string.Twitter_1610631865_f0782d3eb8_search_string);
        }

        tweetAdapter = new TweetListAdapter(this, new ArrayList<TweetItem>());
        recyclerView.setAdapter(tweetAdapter);

        // Load older tweets once the end of the list becomes visible
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // Loads older tweets once the last item is on screen. For example, with 20 items
                // in total, the first visible item at 15 and 5 visible items, 5 + 15 >= 20 starts
                // a load. The loading check keeps repeated scroll events from starting another
                // fetch while one is running.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if (!loading && (visibleItemCount + firstVisibleItem) >= totalItemCount)
                    loadOlderTweets();
            }
        });

        if (swipeRefresh != null)
        {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public final void onRefresh()
                {
                    refreshTweets();
                }
            });
        }

        // The list is still empty here, so the first page is fetched with null paging.
        loadOlderTweets();

        findViewById(R.id.contentAdLayout);
        int adConfigValue = AdConfig.AdConfigValues.value;
        AdLoader.load(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);

        // The menu can be created after the fetch started in onCreate, so the refresh item's
        // expanded state is set here when a load is already running.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            startLoading();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        int adConfigValue = AdConfig.AdConfigValues.value;
        AdLoader.load(false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
// Handle item selection
        switch (item.getItemId())
        {
            case R.id.refresh:
                refreshTweets();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cancels the running loader but keeps the loading flag set, which lets onResume restart
        // the same kind of fetch.
        stopLoading();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // onPause cancelled a fetch that was still running: start it again.
        if (loading && loadTask == null)
        {
            loading = false;
            if (fetchingNewer)
                refreshTweets();
            else
                loadOlderTweets();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // onCreate looks up swipe_container and recycler in this layout. A missing swipe container
        // is tolerated, but the recycler is used without a null check.
        this.setContentView(R.layout.twitter_main);
    }

}
