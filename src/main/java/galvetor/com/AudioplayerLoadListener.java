package galvetor.com;

final class AudioplayerLoadListener implements MediaLoader.ResultListener 
{
	final Audioplayer_1610634462_3444514723 audioplayer; final AudioItem item;
	
	AudioplayerLoadListener(Audioplayer_1610634462_3444514723 _audioplayer, AudioItem _item) 
	{
		audioplayer = _audioplayer; item = _item;
	}
	
	@Override
	public final void onLoadError(String message, int severity) 
	{
		// Only severities -3 and -1 store the message in loadError; every other severity is
		// dropped without effect.
		switch(severity)
		{
			case -3: case -1:
				audioplayer.loadError = message;
		}
	}
	
	@Override
	public final void onPlaylistLoaded(MediaResult result) 
	{
		audioplayer.handlePlaylistLoaded(item, result);
	}
}
