/*
 * Receives read track metadata and writes it into the player's track fields, together with the
 * item's name and URL. It then refreshes the views, opens the track info dialog and logs an
 * analytics event.
 */
package galvetor.com;

final class AudioplayerTrackInfoListener implements TrackInfoCallback 
{
	final Audioplayer_1610634462_3444514723 audioplayer; final AudioItem item;

	AudioplayerTrackInfoListener(Audioplayer_1610634462_3444514723 _audioplayer, AudioItem _item) 
	{
		audioplayer = _audioplayer; item = _item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata) 
	{
		// The reading dialog is dismissed and the fields are reset before any new value is written
		// for this track.
		audioplayer.removeDialog(Audioplayer_1610634462_3444514723.DIALOG_READING_TRACK_INFO);
		audioplayer.resetTrackInfo();

		audioplayer.trackName = item.name;
		
		// A null metadata is treated as having no tags, so title, artist and album become empty
		// strings rather than null.
		if( metadata != null )
		{
			audioplayer.trackTitle 	= metadata.title;
			audioplayer.trackArtist = metadata.artist;
			audioplayer.trackAlbum 	= metadata.album;
		}
		else
		{
			audioplayer.trackTitle 	= "";
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum 	= "";
		}			
		
		audioplayer.trackExtra = "";
		audioplayer.trackUrl = item.url;
		audioplayer.updateTrackInfoViews();

		/* Show track info */
		audioplayer.showTrackInfo = true;
		// The dialog is prepared only after the fields are filled and showTrackInfo is set, just
		// before showDialog.
		audioplayer.prepareTrackInfoDialog();
		audioplayer.showDialog(Audioplayer_1610634462_3444514723.DIALOG_TRACK_INFO);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
