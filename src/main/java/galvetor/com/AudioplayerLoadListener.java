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
		// Only ERROR_NO_ENTRIES and ERROR_UNREADABLE store the message in loadError; every other
		// severity is dropped without effect.
		switch(severity)
		{
			case MediaLoader.ERROR_NO_ENTRIES: case MediaLoader.ERROR_UNREADABLE:
				audioplayer.loadError = message;
		}
	}
	
	@Override
	public final void onPlaylistLoaded(MediaResult result) 
	{
		audioplayer.handlePlaylistLoaded(item, result);
	}
}
