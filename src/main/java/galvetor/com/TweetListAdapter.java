/*
 * Binds a list of TweetItem objects to RecyclerView rows and handles taps and long presses on
 * them. Binding fills the name, handle, tweet text and date, and colours mentions, hashtags and
 * links in the accent colour. It shows a thumbnail from ImageLoader's cache, or queues the image
 * for the loader's worker thread. A tap tries the Twitter app, then an external handler, then a
 * browser, with a toast if none works. A long press builds a share and follow menu whose items
 * carry the row position. The list is kept by reference, not copied.
 */
package galvetor.com;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import twitter4j.HashtagEntity;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

public final class TweetListAdapter extends RecyclerView.Adapter {
	/**
	 * Type 1 gives the author's profile URL and any other value gives the tweet URL. A null item
	 * gives null, and an item with no status gives an empty string.
	 */
	private static String getEntityUrl(TweetItem item, int type, boolean preferAppUrl){
		String url = null;

		if (item != null){
			switch (type){
				case 1:
					url = item.getUserUrl(preferAppUrl);
					break;
				default:
					url = item.getUrl(preferAppUrl);
					break;
			}
		}
		return url;
	}

	private final LayoutInflater inflater;
	private Bitmap placeholderBitmap = null;
	private boolean showPlaceholder = false;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private Context context;
	ArrayList<TweetItem> tweets;
	/**
	 * Resolved once from the theme's colorAccent when the adapter is built, and used for every
	 * entity span.
	 */
	private int accentColor;

	public TweetListAdapter(Context context, ArrayList<TweetItem> tweets){
		this.context = context;
		inflater = LayoutInflater.from(context);
		rowLayoutId = R.layout.twitter_list_row;
		descriptionViewId = R.id.twitter_description;
		dateViewId = R.id.twitter_date;
		thumbnailViewId = R.id.thumbnail;
		nameViewId = R.id.twitter_name;
		screenNameViewId = R.id.twitter_screenname;

		this.tweets = tweets;
		accentColor = ThemeAttrs.resolveColor(context, R.attr.colorAccent);
	}

	/**
	 * Skips null text and negative offsets. When end passes length, both ends shift back by the
	 * overshoot: length 10, start 8, end 12 gives offset 2 and a span from 6 to 10. A range that
	 * setSpan still rejects is dropped, leaving that entity uncoloured.
	 */
	private void applyColorSpan(Spannable spannable, int start, int end, int length){
		if (spannable == null || start < 0 || end < 0) return;

		int offset = 0;
		if (end > length) offset = end - length;
		try {
			spannable.setSpan(new ForegroundColorSpan(accentColor), start - offset, end - offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (IndexOutOfBoundsException e){}
	}

	public final TweetItem getTweet(int position){
		return tweets.get(position);
	}

	/**
	 * urlType selects the URL kind, as in getEntityUrl. An index past the end leaves item null,
	 * and nothing happens.
	 */
	public final void openTweet(Context context, int tweetIndex, int urlType){
		// A negative index also covers the -1 that getAdapterPosition returns for a row no longer
		// in the adapter.
		if (tweetIndex < 0 || getItemCount() == 0) return;

		TweetItem item = null;
		try {
			item = getTweet(tweetIndex);
		} catch (IndexOutOfBoundsException e){}
		if (item != null){
			// The app URL goes first, limited to the Twitter app package, so the intent throws
			// ActivityNotFoundException when that app is not installed.
			String tweetUrl = getEntityUrl(item, urlType, true);

			if (tweetUrl != null && !tweetUrl.equals("")){
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(tweetUrl));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setPackage("com.twitter.android");
					context.startActivity(intent);
					Analytics.trackEvent("Twitter", "Item Clicked", "Twitter Client");
				} catch (ActivityNotFoundException e){
					// On failure the web form of the URL is tried with openExternal, then with
					// openInBrowser. Analytics is recorded only on the app and browser paths, and
					// a toast is shown if every attempt throws.
					tweetUrl = getEntityUrl(item, urlType, false);
					try {
						ExternalLinks.openExternal(context, tweetUrl);
					} catch (ActivityNotFoundException e2){
						try {
							ExternalLinks.openInBrowser(context, tweetUrl);
							Analytics.trackEvent("Twitter", "Item Clicked", "Browser");
						} catch (ActivityNotFoundException e3){
							Toast.makeText(context, R.string.error_loading_twitter_url, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}
	}

	public final class TweetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		TextView nameView = null;
		TextView screenNameView = null;
		TextView descriptionView = null;
		TextView dateView = null;
		ImageView thumbnailView = null;
		int spareIndex = 0;

		public TweetViewHolder(View view){
			super(view);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
			nameView = view.findViewById(nameViewId);
			screenNameView = view.findViewById(screenNameViewId);
			descriptionView = view.findViewById(descriptionViewId);
			dateView = view.findViewById(dateViewId);
			thumbnailView = view.findViewById(thumbnailViewId);
		}

		@Override public final void onClick(View view){
			Context context = view.getContext();
			int position = getAdapterPosition();
			// Type 0 selects the tweet's own URL.
			openTweet(context, position, 0);
		}

		@Override public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
			int position = getAdapterPosition();
			if (menu != null && position >= 0){

				TweetItem tweet = TweetListAdapter.this.getTweet(position);
				if (tweet != null){
					String name = tweet.getDisplayName();
					String screenName = tweet.getScreenName();

					// The title falls back from the display name to the screen name to the word
					// Twitter.
					if (name == null || name.equals("")) name = screenName;
					if (name == null || name.equals("")) name = "Twitter";

					if (screenName != null && !screenName.equals("")){
						menu.setHeaderTitle(name);
						// The row position is the group id of each item, and the follow label
						// names the @handle when one exists.
						menu.add(position, R.id.share, 0, R.string.twitter_menu_share);
						menu.add(position, R.id.follow_user, 0, view.getContext().getString(R.string.twitter_menu_follow_username, "@" + screenName));
					} else {
						menu.setHeaderTitle(name);
						menu.add(position, R.id.share, 0, R.string.twitter_menu_share);
						menu.add(position, R.id.follow_user, 0, R.string.twitter_menu_follow_user);
					}
				}
			}
		}
	}

	@Override
	public final int getItemCount(){
		return tweets.size();
	}

	@Override
	public final long getItemId(int position){
		// Returns the tweet's id, or -1 for a null item or one with no status.
		TweetItem item = tweets.get(position);
		if (item != null && item.hasStatus()){
			return item.getId();
		} else {
			return -1;
		}
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
		TweetViewHolder sHolder = (TweetViewHolder)holder;
		if (sHolder == null) return;

		TweetItem item = tweets.get(position);

		if (sHolder != null && item != null && item.hasStatus()){
			if (sHolder.thumbnailView != null){
				String url = (item.imageUrl != null) ? item.imageUrl : "";
				ImageTarget target = new ImageTarget(sHolder.thumbnailView, url);
				// The tag holds the image URL while a load may be pending and is cleared once a
				// cached bitmap is shown.
				sHolder.thumbnailView.setTag(url);
				Bitmap bitmap;
				BitmapDrawable bitmapDrawable;
				if (imageLoader.cache.contains(url) && (bitmap = imageLoader.cache.get(url)) != null){
					bitmapDrawable = new BitmapDrawable(bitmap);
				} else {
					// Not cached: queue the request and make sure the worker thread is running
					ImageLoader.LoadRequest request = imageLoader.new LoadRequest();
					request.url = url;
					request.target = target;
					imageLoader.queue.add(request);
					// A Thread can be started only once. So a NEW thread is started, a finished
					// one is replaced by a fresh thread running the same worker, and a running one
					// is left alone.
					if (imageLoader.workerThread.getState() != Thread.State.NEW){
						if (imageLoader.workerThread.getState() == Thread.State.TERMINATED){
							imageLoader.workerThread = new Thread(imageLoader.worker);
							imageLoader.workerThread.start();
						}
					} else {
						imageLoader.workerThread.start();
					}
					bitmapDrawable = null;
				}
				if (bitmapDrawable != null){
					sHolder.thumbnailView.setImageDrawable(bitmapDrawable);
					sHolder.thumbnailView.setTag(null);
				} else {
					// Until the load ends the row shows no picture, not the one it was recycled with
					sHolder.thumbnailView.setImageDrawable(null);
				}
			}

			// Example: "Ann" and "ann" give "Ann" and "@ann". An empty display name moves "@ann"
			// to the name view and leaves the handle view empty.
			String name = item.getDisplayName();
			String screenName = item.getScreenName();

			if (!screenName.equals("")) screenName = "@" + screenName;
			if (name.equals("")){
				name = screenName;
				screenName = "";
			}

			if (sHolder.nameView != null) sHolder.nameView.setText(name);
			if (sHolder.screenNameView != null) sHolder.screenNameView.setText(screenName);

			if (sHolder.descriptionView != null){
				// Entity offsets are checked against this length in applyColorSpan.
				int textLength = item.getText().length();
				sHolder.descriptionView.setText(item.getText(), TextView.BufferType.SPANNABLE);
				UserMentionEntity[] mentions = (item.status != null) ? item.status.getUserMentionEntities() : null;
				if (mentions != null){
					// The text was set as SPANNABLE, so getText returns a Spannable that the spans
					// are added to in place.
					Spannable span = (Spannable)sHolder.descriptionView.getText();
					for(UserMentionEntity entity : mentions) applyColorSpan(span, entity.getStart(), entity.getEnd(), textLength);
				}
				HashtagEntity[] tags = (item.status != null) ? item.status.getHashtagEntities() : null;
				if (tags != null){
					Spannable span = (Spannable)sHolder.descriptionView.getText();
					for(HashtagEntity entity : tags) applyColorSpan(span, entity.getStart(), entity.getEnd(), textLength);
				}
				URLEntity[] urls = (item.status != null) ? item.status.getURLEntities() : null;
				if (urls != null){
					Spannable span = (Spannable)sHolder.descriptionView.getText();
					for(URLEntity entity : urls) applyColorSpan(span, entity.getStart(), entity.getEnd(), textLength);
				}
			}

			if (sHolder.dateView != null){
				Date date = (item.status != null) ? item.status.getCreatedAt() : null;
				Date currentDate = new Date();

				if (date != null){
					// Formatted by TimeFormatter from the creation date and the current time of
					// this bind.
					sHolder.dateView.setText(TimeFormatter.format(date, currentDate));
				} else {
					sHolder.dateView.setText("");
				}
			}
		} else {
			// A row with no tweet shows nothing of the tweet it was recycled from
			if (sHolder.nameView != null) sHolder.nameView.setText("");
			if (sHolder.screenNameView != null) sHolder.screenNameView.setText("");
			if (sHolder.descriptionView != null) sHolder.descriptionView.setText("");
			if (sHolder.dateView != null) sHolder.dateView.setText("");
			if (sHolder.thumbnailView != null){
				sHolder.thumbnailView.setTag(null);
				sHolder.thumbnailView.setImageDrawable(null);
			}
		}
	}

	/**
	 * Resource ids set once in the constructor. The holder looks up its views by these ids, and
	 * onCreateViewHolder inflates rowLayoutId.
	 */
	private int rowLayoutId;
	private int descriptionViewId;
	private int dateViewId;
	private int thumbnailViewId;
	private int nameViewId;
	private int screenNameViewId;

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
		// Inflating with the parent but with attachToRoot false gives the row the parent's layout
		// params and leaves attaching it to RecyclerView.
		View view = LayoutInflater.from(parent.getContext()).inflate(rowLayoutId, parent, false);

		return new TweetViewHolder(view);
	}
}
