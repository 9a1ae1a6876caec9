/*
 * Holds one twitter4j Status together with its thumbnail URL and reads tweet fields from it. When
 * the status or its user is missing it returns an empty string, or -1 for the id, so callers need
 * no null checks.
 */
package galvetor.com;

import twitter4j.Status;
import twitter4j.User;

public final class TweetItem {
	Status status = null;
	final String imageUrl;

	public TweetItem(Status status, String imageUrl){
		this.status = status;
		this.imageUrl = imageUrl;
	}

	public final String getUrl(boolean useAppUrl){
		String tweetUrl = "";
		if (hasStatus()){
			String screenName = getScreenName();
			long id = getId();
			// The app form carries only the id. The web form uses the screen name and the id, so
			// with no user its screen-name part is empty.
			tweetUrl = useAppUrl ? "twitter://tweet?status_id=" + id : "https://mobile.twitter.com/" + screenName + "/status/" + id;
		}
		return tweetUrl;
	}

	public final boolean hasStatus(){
		return (status != null);
	}

	public final long getId(){
		return (status != null) ? status.getId() : -1;
	}

	public final String getUserUrl(boolean useAppUrl){
		String userUrl = "";
		if (hasStatus()){
			String screenName = getScreenName();
			userUrl = useAppUrl ? "twitter://user?screen_name=" + screenName : "https://mobile.twitter.com/" + screenName;
		}
		return userUrl;
	}

	public final String getDisplayName(){
		String name = "";
		if (status != null){
			User user = status.getUser();
			if (user != null) name = user.getName();
		}
		return name;
	}

	public final String getScreenName(){
		String name = "";
		if (status != null){
			User user = status.getUser();
			if (user != null) name = user.getScreenName();
		}
		return name;
	}

	public final String getText(){
		return (status != null) ? status.getText() : "";
	}
}
