/*
 * Closes the reading dialog and shows a long toast saying the track info could not be read,
 * passing the player as the toast's Context.
 */
package galvetor.com;

import android.widget.Toast;

final class AudioplayerUnableToGetInfoTask implements Runnable 
{
	final Audioplayer_1610634462_3444514723 audioplayer;

	AudioplayerUnableToGetInfoTask(Audioplayer_1610634462_3444514723 _audioplayer) 
	{
		audioplayer = _audioplayer;
	}
	
	@Override
	public final void run() 
	{
		audioplayer.removeDialog(Audioplayer_1610634462_3444514723.DIALOG_READING_TRACK_INFO);

		Toast.makeText(
				audioplayer, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG
			).show();
	}
}
