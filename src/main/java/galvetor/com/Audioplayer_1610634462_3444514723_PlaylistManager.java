/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept in a volatile status field and
 * also written to private SharedPreferences under "STATUS", so the static isLoading, isSaving and
 * isExpanding checks can read it through any ContextWrapper without holding a service instance. A
 * successful load or expansion is stored in the static currentPlaylist, which later EXPAND and
 * SAVE requests take as their input. CANCEL is acted on in onStartCommand, on the main thread, so
 * it can reach a loader or expander that is still running on the worker.
 */
package galvetor.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist
 * requests on a background thread.
 */
public class Audioplayer_1610634462_3444514723_PlaylistManager extends IntentService 
{
	/**
	 * The returned prefix is the start of every action and broadcast name used here, for example
	 * plus "action.LOAD"; the extra keys use the shorter "galvetor.com.PlaylistManager.extra."
	 * prefix instead.
	 */
	public static String getActionPrefix()
	{
		return "galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager.";
	}

	/**
	 * These fields are written on the worker thread but read in onStartCommand and onDestroy on
	 * the main thread, which is why they are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Loader 		loader;
    private volatile Playlist.Expander 		expander;
    /**
     * Static, so it outlives any one service instance; it stays null until a load or expansion
     * succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Set by a CANCEL in onStartCommand and checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
    /**
     * The name given to IntentService names its worker thread.
     */
    public Audioplayer_1610634462_3444514723_PlaylistManager() 
    {
        super("Audioplayer_1610634462_3444514723_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // MAX_AGE 0 turns off the staleness check in loadPlaylist, since that check only applies
        // when maxAge > 0, so a saved file of any age is accepted.
        Intent intent = new Intent("galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager.action.LOAD", 
    			null,
    			context, 
    			Audioplayer_1610634462_3444514723_PlaylistManager.class);
        intent.putExtra("galvetor.com.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("galvetor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;    	
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
     * an expansion.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1610634462_3444514723_PlaylistManager.readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1610634462_3444514723_PlaylistManager.readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1610634462_3444514723_PlaylistManager.readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences preferences = 
				context.getSharedPreferences(
						"galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager", 
						Context.MODE_PRIVATE
					);

		if(preferences != null && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(
					preferences.getString(
							"STATUS", 
							PlaylistStatus.UNKNOWN.name()
						)
					);
		}
		
		return status;
    }

    
    private void saveStatus(String key, PlaylistStatus value)
    {
		SharedPreferences preferences = 
				this.getSharedPreferences(
						"galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager", 
						Context.MODE_PRIVATE
					);

		if(preferences != null)
    	{
			SharedPreferences.Editor editor = preferences.edit();
    		if(editor != null)
    		{
    			editor.putString(key, value.name());
    			// commit writes synchronously, so a readStatus call right after this returns sees
    			// the new value.
    			editor.commit();
    		}
    	}
    }

    /**
     * Status must be set before sendError or the not-loaded broadcast, because both copy the
     * current status into their STATUS extra.
     */
    private void setStatus(PlaylistStatus _status)
    {
    	status = _status;
    	saveStatus("STATUS", _status);
    }
    
    private void sendPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("galvetor.com.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Filename and playlist ID are added only when non-null, so receivers must handle either being
     * absent.
     */
    private void sendError(String filename, String playlistId)
    {
    	Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("galvetor.com.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
        	broadcastIntent.putExtra("galvetor.com.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
        	broadcastIntent.putExtra("galvetor.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    
    /**
     * Returns the built playlist, or null when the file is stale, missing, unreadable, failed or
     * cancelled. A non-null result has already been handed to AudioService. Example: maxAge
     * 86400000 and a timestamp 90000000 ms before now gives age 90000000 > maxAge, so the result
     * is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist 	= null;
        
        loader 				= new Playlist.Loader();
        
		try
		{
			// The time is taken before loading, so a slow load does not make the file look older.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// On cancel or a FAILED state, no status is set here, so it stays LOADING, as set by
			// onHandleIntent.
			if(!loader.isCancelled() && loader.state != Playlist.Loader.LoaderState.FAILED)
			/*NOTE We accept a race condition by not protecting the following statements
            *     against .cancel() */
			{
				long age = now - loader.timestamp;
				// A negative age, meaning a timestamp later than now, is also treated as stale.
				if(maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					/* Construct playlist from loaded data */
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
				}
			}
		}
		catch(FileNotFoundException e)
		{
			// This catch must come before the IOException catch because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
        
        return playlist;
    }
    
    /**
     * On success it sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if(playlist != null && filename != null && !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
			// Saving goes through a Loader wrapped around the playlist; onDestroy leaves this
			// loader alone while the status is SAVING.
			loader = new Playlist.Loader(playlist);
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
    	}

    	/*If we get here, for whatever reason, we've got an error*/
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
        
        // Every send method uses broadcastManager; the system calls onCreate before any
        // onStartCommand, so it exists before the first intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A pending or running loader is marked CANCELLED unless a save is in progress, and a pending
     * or running expander is cancelled.
     */
    @Override
    public void onDestroy() 
    {
    	/*'Destroy' the loader here*/
    	if(status != PlaylistStatus.SAVING && loader != null && 
    			(loader.state == Playlist.Loader.LoaderState.PENDING
    			|| loader.state == Playlist.Loader.LoaderState.RUNNING))
    	{
    		loader.state = Playlist.Loader.LoaderState.CANCELLED;
    	}
    	/*'Destroy' the expander here*/
    	if(expander != null &&
    			(expander.state == Playlist.Expander.ExpanderState.PENDING
    			|| expander.state == Playlist.Expander.ExpanderState.RUNNING))
    	{
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }

    /**
     * Handles incoming intents.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        // Queued intents arrive here one at a time, in the order onStartCommand received them; a
        // null intent is ignored.
        if (intent != null) 
        {
            final String action = intent.getAction();
            if ("galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager.action.LOAD".equals(action)) 
            {
            	// LOADING is stored before the filename is checked, so a missing name goes LOADING
            	// then ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                
                final String fileName = intent.getStringExtra("galvetor.com.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is one day (86400000 ms); createLoadIntent
                // always sends 0.
                final long maxAge = intent.getLongExtra(
                				"galvetor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                				86400000L
                			);

                if (fileName != null && !"".equals(fileName)) 
                {
                	/*'Start' the loading here*/
                   	Playlist p = loadPlaylist(fileName, maxAge);
                   	
                   	// Cancellation is checked before the result, so a cancelled load is neither
                   	// broadcast as loaded nor made current, even if loadPlaylist built it.
                   	if(cancelled || ((loader != null && loader.isCancelled()) || ((expander != null && expander.isCancelled()))))
                   	{
                   		setStatus(PlaylistStatus.CANCELLED_LOADING);
                   		sendError(fileName, null);
                   	}
                    else if(p != null)
                    {
                    	/* Broadcast playlist is loaded */
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The playlist is made current before the broadcast goes out, so a
                        // receiver calling getCurrentPlaylist gets it.
                        setCurrentPlaylist(p);
                        
                        broadcastIntent.putExtra(
                        					"galvetor.com.PlaylistManager.extra.FILENAME", 
                        					fileName
                        				);
                        broadcastIntent.putExtra(
                        					"galvetor.com.PlaylistManager.extra.PLAYLIST_ID",
                        					p.id
                        				);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why nothing loaded, for example STALE, NOT_FOUND
                        // or ERROR_LOADING, or still LOADING after a failed load.
                        broadcastIntent.putExtra("galvetor.com.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("galvetor.com.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
            	{
                	setStatus(PlaylistStatus.ERROR_LOADING);	
                	sendError(fileName, null);
            	}
            } 
            else if ("galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager.action.EXPAND".equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The static field is read once, so a reassignment during this expansion does not
            	// change its source.
            	final Playlist sourcePlaylist = currentPlaylist;

            	if (sourcePlaylist != null)
            	{
	            	// Each resource ID defaults to 0 when its extra is absent; the four string
	            	// arrays are read together and passed to addTracks in this order.
	            	final int 	filesResId 			= intent.getIntExtra("galvetor.com.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int 	titlesResId 		= intent.getIntExtra("galvetor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int 	descriptionsResId 	= intent.getIntExtra("galvetor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int 	trackTypesResId 	= intent.getIntExtra("galvetor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	final String fileName  			= intent.getStringExtra("galvetor.com.PlaylistManager.extra.FILENAME");
	            	// Only an empty filename turns this off; a null filename still passes, and
	            	// savePlaylist then reports ERROR_SAVING for it.
	            	final boolean saveAfterExpanding = 	!"".equals(fileName) && 
	            										intent.getBooleanExtra(
	            												"galvetor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
	            												false
	            											);
	            	
	                Playlist p = null;
	                // A CANCEL received earlier stops the expansion before any resources are read.
	                if(cancelled)
	                {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	sendError(null, sourcePlaylist.id);
	                }
	        		else 
	        		{
						/*Expander is 'instantiated' (and 'started') here*/
						Resources r = this.getResources();
						if(r != null)
	        			{
	        				// The expander is stored in the field before the work starts, so
	        				// onStartCommand and onDestroy can cancel it while it runs.
	        				expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name);
		        			String [] files 			= r.getStringArray(filesResId);
			        		String [] titles 			= r.getStringArray(titlesResId);
			            	String [] descriptions 		= r.getStringArray(descriptionsResId);
			            	String [] trackTypes 		= r.getStringArray(trackTypesResId);
			            	
			        		expander.source = sourcePlaylist.source;
			        		expander.version = sourcePlaylist.version;
			        		expander.category = sourcePlaylist.category;
			        		expander.language = sourcePlaylist.language;
			        		
			        		// If getResources returned null, p stays null and the request ends in
			        		// ERROR_EXPANDING below.
			        		p = expander.addTracks(files, titles, descriptions, trackTypes).build();
	        			}
	        		}
	                
	                // Checked after build, so a cancel that arrives during the build wins over a
	                // built result.
	                if(expander != null && expander.isCancelled())
	                {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	sendError(null, sourcePlaylist.id);
	                }
					else if(p != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, as getCurrentPlaylist does below.
						AudioService.playlistExpanded(p);
				        /* Broadcast playlist is expanded */
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction("galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				        setCurrentPlaylist(p);
				        
				        broadcastIntent.putExtra(
				                        	"galvetor.com.PlaylistManager.extra.PLAYLIST_ID",
				                        	p.id
				                        );
				        broadcastManager.sendBroadcast(broadcastIntent);
				        
				        // The save runs after the expanded broadcast, so the status goes EXPANDED,
				        // then SAVING, then SAVED or ERROR_SAVING.
				        if(saveAfterExpanding)
				        {
				        	/* Saved synchronously on this worker thread */
				        	savePlaylist(p, fileName);
				        }
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, sourcePlaylist.id);
					}
            	}
            	else
            	{
            		// With no current playlist, the error broadcast carries neither filename nor
            		// playlist ID.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendError(null, null);
            	}
            } 
            else if ("galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager.action.SAVE".equals(action)) 
            {
            	// savePlaylist uses the static currentPlaylist, so a SAVE before any successful
            	// load or expansion ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist(currentPlaylist, 
            			intent.getStringExtra("galvetor.com.PlaylistManager.extra.FILENAME")
            		);
            }
            else if ("galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager.action.CANCEL".equals(action)) 
            {
            	/* Cancelling is handled in onStartCommand */
            }
        }
    }
    
    /**
	 * Cancels any running load or expansion when a cancel request arrives
	 * and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread as each intent arrives, before it is queued, so CANCEL
			// reaches a LOAD or EXPAND still running on the worker instead of waiting its turn.
			if ("galvetor.com.Audioplayer_1610634462_3444514723.PlaylistManager.action.CANCEL".equals(action)) 
            {
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.Loader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				this.stopSelf();
            }
		}
		
		// The superclass queues every intent, CANCEL included, for onHandleIntent and returns
		// IntentService's start mode.
		return super.onStartCommand(intent, flags, startId);
	}
}
