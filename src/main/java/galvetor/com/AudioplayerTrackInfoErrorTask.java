/*
 * A Runnable for when track details cannot be read: it closes the reading dialog, resets and
 * prepares the track info dialog, and fills it from the item alone. Only name and URL come from
 * the item, while title, artist, album and extra become empty strings. It then shows the dialog
 * and logs an analytics event for this error path.
 */
package galvetor.com;

final class AudioplayerTrackInfoErrorTask implements Runnable 
{
	final Audioplayer_1610634462_3444514723 audioplayer; final AudioItem item;

	AudioplayerTrackInfoErrorTask(Audioplayer_1610634462_3444514723 _audioplayer, AudioItem _item) 
	{
		audioplayer = _audioplayer; item = _item;
	}
	
	@Override
	public final void run() 
	{
		audioplayer.removeDialog(Audioplayer_1610634462_3444514723.DIALOG_READING_TRACK_INFO);
		audioplayer.resetTrackInfo();
		audioplayer.prepareTrackInfoDialog();

		audioplayer.trackName = item.name;
		audioplayer.trackTitle 	= "";
		audioplayer.trackArtist = "";
		audioplayer.trackAlbum 	= "";
		audioplayer.trackExtra 	= "";
		audioplayer.trackUrl = item.url;

		audioplayer.updateTrackInfoViews();

		/* Show track info */
		audioplayer.showTrackInfo = true;
		audioplayer.showDialog(Audioplayer_1610634462_3444514723.DIALOG_TRACK_INFO);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
