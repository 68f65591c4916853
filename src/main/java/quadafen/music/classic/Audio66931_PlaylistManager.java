package quadafen.music.classic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each subclass keeps its status under its own preferences file, and its broadcast and action
 * strings carry its own number, so two managers never see each other's status. The extra keys are
 * shared between them.
 */
public class Audio66931_PlaylistManager extends IntentService
{
	// manages a single playlist (loading, saving, expanding, etc.)
	// runs its own thread, allowing for updates to playlists when the UI is not running
	
	public Audio66931_PlaylistManager()
	{
		// we need a default constructor for the IntentService to work
		// this gives the service's worker thread its name
		super("Audio66931_PlaylistManager");
	}
	
	// playlist most recently loaded or expanded
	static private Playlist currentPlaylist = null;

	
	/**
	 * Returns the currently loaded playlist.
	 * @return The currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	// managed file, expander
	volatile private PlaylistFile store;
	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, which is why they are volatile.
	 */
	volatile private PlaylistExpander expander;
	
	// current status
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a CANCEL intent this never resets, so every later LOAD and EXPAND on this
	 * instance reports as cancelled until the service is destroyed.
	 */
	volatile private boolean cancelled;
	
	/**
	 * Loads a playlist from local storage.
	 * @param filename Name of the playlist file to load (including extension).
	 * @param maxAgeMilliSecs The maximum allowable age of the playlist file, in milliseconds.
	 * @return The loaded playlist (null if it could not be loaded).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		store = new PlaylistFile();
        if (store != null)
        {
			try
			// load the playlist
			{
				// The time is taken before the load so that the time the load takes does not count
				// toward the file's age.
				long now = System.currentTimeMillis();

				// load file
				store.load(this, filename);
				if ((store.isCancelled() == false) && (store.isFailed() == false))
				{
					// check the age of the playlist to see if it's stale
					long age = now - store.timestamp;
					// A zero or negative limit accepts any age. A negative age, from a timestamp
					// in the future, is treated as stale. With a one day limit, a file saved 25
					// hours ago gives an age of 90,000,000 ms, which is over 86,400,000, so it is
					// STALE.
					if (maxAgeMilliSecs <= 0 ||  // no age limit
						( (age >= 0) && (age <= maxAgeMilliSecs) ))
					{
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (store.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before IOException, which it extends, or the NOT_FOUND
				// status could never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);				
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
	}
	
	/**
	 * Retrieves the current status of the manager.
	 * @param context Context in which to execute.
	 * @return The current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The status is read from shared preferences and not from the field, so callers without a
		// service instance see the last status written.
		SharedPreferences privatePrefs = context.getSharedPreferences("quadafen.music.classic.Audio66931.PlaylistManager", Context.MODE_PRIVATE);
		if ((privatePrefs != null) && privatePrefs.contains("STATUS"))
		{
			// valueOf throws if the stored name is no longer a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(privatePrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Attempts to save the current playlist to local storage.
	 * @param filename Name of the file to save the current playlist to (including extension).
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && ( "".equals(filename) == false))
		{
			setStatus(PlaylistStatus.SAVING);

			store = new PlaylistFile(playlist);
			if (store != null)
			{
		        try
		        {
		        	store.save(this, filename);

		        	setStatus(PlaylistStatus.SAVED);

	        		// broadcast that it has been saved
	        		Intent intent = new Intent();
	        		intent.setAction("quadafen.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        		intent.addCategory(Intent.CATEGORY_DEFAULT);
	        		intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename);
	        		sendBroadcast(intent);

	        		// Returning here skips the error broadcast at the end, which runs for every
	        		// other path, including a failed save.
	        		return;
		        }
		        catch (IOException e)
		        {
		        	e.printStackTrace();
		        }
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Internal method for setting the status of the object.
	 * @param newStatus The new status value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// set internal value
		status  = newStatus;

		// store value
		SharedPreferences privatePrefs = getSharedPreferences("quadafen.music.classic.Audio66931.PlaylistManager", Context.MODE_PRIVATE);
		if (privatePrefs != null)
		{
			SharedPreferences.Editor prefEditor = privatePrefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts information about an error that has occurred.
	 * @param filename Corresponding filename (should be non-null if error occurred when saving or loading, null otherwise).
	 * @param playlistId Corresponding playlist ID (should be non-null if the error occurred during expansion, null otherwise).
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// broadcast that there was an error
		Intent intent = new Intent();
		intent.setAction("quadafen.music.classic.Audio66931.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the value most recently set, so set the error status before calling
		// this.
		intent.putExtra("quadafen.music.classic.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) { intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename); }
		if (playlistId != null) { intent.putExtra("quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
		sendBroadcast(intent);
	}

	/**
	 * Checks if the manager is currently expanding a playlist.
	 * @param context Context in which to execute.
	 * @return True if the manager is currently expanding a playlist, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * Checks if the manager is currently loading a playlist.
	 * @param context Context in which to execute.
	 * @return True if the manager is currently loading a playlist, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	/**
	 * Checks if the manager is currently saving a playlist.
	 * @param context Context in which to execute.
	 * @return True if the manager is currently saving a playlist, false otherwise.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, because an expand may end in a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
  	}
 
	@Override
	public void onDestroy() 
	{
		// cancel any tasks that are running
		if (status != PlaylistStatus.SAVING)
		{
			// A running save is not cancelled on destroy, so a file is not left half written.
			if ((store != null) && (store.isPending() || store.isRunning()))
			{
				store.state = TaskState.CANCELLED;				
			}			
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// load playlist and broadcast whether or not the load was successful
			{

				String action = intent.getAction();
				if ("quadafen.music.classic.Audio66931.PlaylistManager.action.LOAD".equals(action))
				{
					setStatus(PlaylistStatus.LOADING);

					// get the required filename
					String filename = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");

					// get the maximum allowable age of the playlist file (zero or negative means no limit)
					long defaultMaxAgeMilliSecs = 24 * 60 * 60 * 1000;  // one day in milliseconds
					long maxAgeMilliSecs = intent.getLongExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAgeMilliSecs);

					if ((filename != null) && ("".equals(filename) == false))
					{
		        		// load playlist
			        	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
		        		
						// only broadcast playlist if it has been loaded and there are no pending expand/cancel requests
						if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else
						{
							if (playlist != null)
							{
								if (playlist != null)
				        		{
					        		// broadcast that a valid playlist is available
					        		Intent playlistLoadedIntent = new Intent();
					        		playlistLoadedIntent.setAction("quadafen.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
						        	// The current playlist is set before the broadcast, so
						        	// receivers that call getCurrentPlaylist get the new one.
						        	currentPlaylist = playlist;
					        		
					        		playlistLoadedIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename);
					        		sendBroadcast(playlistLoadedIntent);
				        		}
							}
							else
							{
					        	Intent playlistNotLoadedIntent = new Intent();
				        		playlistNotLoadedIntent.setAction("quadafen.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        		playlistNotLoadedIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.STATUS", status.name());
				        		playlistNotLoadedIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename);
				        		sendBroadcast(playlistNotLoadedIntent);
							}						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				}
				else if ("quadafen.music.classic.Audio66931.PlaylistManager.action.EXPAND".equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);

					Playlist playlistOld = currentPlaylist;
					Playlist playlistNew = null;

					if (playlistOld != null)
					{

						String playlistOldId = playlistOld.getId();

						// get the string-array resource ids
						int filesId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptionsId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int tracktypesId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

						// get the filename to save to
						String filename = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
						
						// should we also save the playlist after it has been expanded (requires non-null filename)?
						boolean saveAfter = ( ("".equals(filename) == false) &&
											  intent.getBooleanExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));


						final boolean cancelReported = cancelled;
						if (cancelReported)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistOld.getId());

							playlistNew = null;
						}
						else if (playlistOld == null)
						{
							playlistNew = null;
						}
						else
						{
							// expand the playlist resources
							Resources res = getResources();
							if (res != null)
							{
								expander = new PlaylistExpander(playlistOld.getId(), playlistOld.getName());
								
								if (expander != null)
								{
									// get the string array resources
									try
									{
										String[] files = res.getStringArray(filesId);
										String[] titles = res.getStringArray(titlesId);
										String[] descriptions = res.getStringArray(descriptionsId);
										String[] tracktypes = res.getStringArray(tracktypesId);

										// expand the playlist
										playlistNew = expander.setTracks(playlistOld.getTracks())
															  .setCreationTime(playlistOld.getCreationTime())
															  .setDescription(playlistOld.getDescription())
															  .setCategory(playlistOld.getCategory())
															  .addTracks(files, 
															 	 titles,
															 	 descriptions,
															 	 tracktypes)
															  .build();
									}
									catch (Resources.NotFoundException e)
									{
										playlistNew = null;
									}
								}
							}
						}
						

						if (cancelReported)
						{
							// Already reported as CANCELLED_EXPANDING above
						}
						else if ((expander != null) && expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistOldId);
						}
						else
						{
							if (playlistNew != null)
							{
					        	// a new valid playlist has been loaded
								setStatus(PlaylistStatus.EXPANDED);
				        		
								// currently loaded playlist is now the one that was just loaded (if possible)
				        		{
					        		// broadcast that a valid playlist is available
					        		Intent playlistExpandedIntent = new Intent();
					        		playlistExpandedIntent.setAction("quadafen.music.classic.Audio66931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        		playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				        			// The current playlist is swapped before the broadcast and
				        			// before any save, so a failed save still leaves the expanded
				        			// playlist current.
				        			currentPlaylist = playlistNew;
				        			
					        		playlistExpandedIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlistNew.getId());
					        		sendBroadcast(playlistExpandedIntent);
				        		}


								if (saveAfter)
								{
									// try to save the expanded playlist
									savePlaylist(playlistNew, filename);
								}							
							}
							else
							{
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistOldId);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
				else if ("quadafen.music.classic.Audio66931.PlaylistManager.action.SAVE".equals(action))
				{
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(currentPlaylist, intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME"));
				}
				else if ("quadafen.music.classic.Audio66931.PlaylistManager.action.CANCEL".equals(action))
				{
					// nothing to do here
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String cmd = intent.getAction();
			// CANCEL is handled here on the main thread, so it takes effect while an earlier
			// intent is still being worked on. The queued copy does nothing.
			if ("quadafen.music.classic.Audio66931.PlaylistManager.action.CANCEL".equals(cmd))
			{
				cancelled = true;
				if ((store != null) && (status != PlaylistStatus.SAVING)) { store.state = TaskState.CANCELLED; }
				if (expander != null) { expander.cancel(); }
				
				// stopSelf leads to onDestroy, which cancels any running load or expand but not a
				// save.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
