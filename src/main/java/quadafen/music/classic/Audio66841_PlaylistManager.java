/*
 * Handles playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through broadcast intents. LOAD reads a file through
 * PlaylistFile, rejects it when it is older than a maximum age, and stores the result in the
 * static current playlist. EXPAND adds tracks from four string-array resources to that playlist
 * through PlaylistExpander and can then save it. SAVE writes the current playlist to a file. Every
 * status change goes to a volatile field and to shared preferences, so the static query methods
 * can read progress from any context. CANCEL takes effect at once on the main thread by raising a
 * flag and marking the running tasks cancelled, and the worker checks this after its step returns.
 */
package quadafen.music.classic;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66841_PlaylistManager extends IntentService 
{
	/**
	 * Last status set on this instance. broadcastError reads it for the STATUS extra, and
	 * onDestroy uses it to decide whether to cancel the file task. It is volatile because
	 * onDestroy runs on the main thread while setStatus runs on the worker.
	 */
	private volatile PlaylistStatus status;
	/**
	 * File task of the current load or save. The main thread may set its state to CANCELLED while
	 * the worker is still inside load or save.
	 */
	private volatile PlaylistFile ioTask;
	private volatile PlaylistExpander expandTask;
	/**
	 * Set only when a CANCEL intent arrives in onStartCommand. LOAD reads it after loading, and
	 * EXPAND reads it before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance within the process and is shared with
	 * callers of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio66841_PlaylistManager() 
	{
		super("Audio66841_PlaylistManager");
		// The status lives only in memory until the first setStatus. The stored preference keeps
		// whatever value an earlier instance wrote.
		status = PlaylistStatus.UNKNOWN;
	}
		
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	
	
	/**
	 * Returns the loaded playlist only when the load succeeds and the data passes the age check.
	 * Every other path returns null with a status that explains why. A cancelled load sets no
	 * status at all, so it still reads LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		
		ioTask = new PlaylistFile();
		
		if (ioTask != null) 
		{	
			try
			{
				// The time is taken before load, so the age is measured from when the request
				// started and does not include the time spent reading.
				long now = System.currentTimeMillis();
				ioTask.load(this, filename);
				
				if (!ioTask.isCancelled() && !ioTask.isFailed()) 
				{
					//check timestamp
					long age = now - ioTask.timestamp;
					
					//check for stale data
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						// Reached when a positive maximum age is exceeded or the stored timestamp
						// lies in the future. With the default of one day (86,400,000 ms), a file
						// stamped 90,000,000 ms before now is stale and the result stays null. A
						// maximum age of zero or less turns the check off.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = ioTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} 
				else if (!ioTask.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This handler must come before the IOException handler because
				// FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the status that setStatus stored and returns UNKNOWN when nothing has been stored yet.
	 * Any context of the app can use it, even while no service instance exists.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		//get shared preferences from the context and return the stored value
		SharedPreferences sp = context.getSharedPreferences ("quadafen.music.classic.Audio66841.PlaylistManager", 0);
		
		if(sp != null && sp.contains("STATUS"))
		{
			String state = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(state);
		}
		
		return result;
	}	
	
	/**
	 * Replaces the playlist that later EXPAND and SAVE requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}	
	
	/**
	 * A null playlist, a null filename or an empty filename is reported as ERROR_SAVING with no
	 * attempt to write. Otherwise SAVED and PLAYLIST_SAVED follow only when save returns without
	 * throwing.
	 */
	private void savePlaylist(Playlist data, String filename)
	{
		if (data == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
		else
		{
			//store new status
			setStatus(PlaylistStatus.SAVING);
			
			ioTask = new PlaylistFile(data);
			
			if (ioTask == null) { return; }
			
			try
			{
				ioTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent(); 
				broadcast.setAction("quadafen.music.classic.Audio66841.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);		
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(filename, null);
			}
		}
	}	
	
	/**
	 * Uses commit, which writes synchronously, so getStatus readers see the new value before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sp = getSharedPreferences("quadafen.music.classic.Audio66841.PlaylistManager", 0);
		
		if (sp != null)
		{			
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null) 
			{
				editor.putString("STATUS", status.name());

				editor.commit();
			}		
		}
	}
	
	/**
	 * Puts the current status field into the intent, so each caller sets the error status first.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent broadcast = new Intent(); 
		broadcast.setAction("quadafen.music.classic.Audio66841.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("quadafen.music.classic.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) { broadcast.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename); }	
		if (id != null) { broadcast.putExtra("quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID", id); }

		sendBroadcast(broadcast);
	}	
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}	
	
	/**
	 * Both checks read the persisted status. A stored LOADING or EXPANDING stays in place until
	 * some later request changes it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	
	

    // Called by the system when the service is first created
    @Override
    public void onCreate() 
    {
        super.onCreate();
    }

	// This method is invoked on the worker thread with a request to process. 
    // When this method returns, the IntentService stops itself
    // and all of the requests invoked are processed before the
    // service stops itself
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Ignores a null intent.
		if (intent == null) { return; }
		
		String action = intent.getAction();
	
		if ("quadafen.music.classic.Audio66841.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is stored before the filename is validated, so a bad request briefly shows
			// LOADING before ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
			// Falls back to one day when the caller gives no maximum age.
			long maxAge = intent.getLongExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename)) 
			{ 
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{	
				Playlist data = loadPlaylist(filename, maxAge); 
				
				// The check runs after the load returns and also counts an expand task left
				// cancelled by an earlier EXPAND on this instance.
				if (cancelled || (ioTask != null && ioTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
				{
					//cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);				
					
					broadcastError(filename, null);
				}
				else
				{
					if(data != null)
					{
						if (data != null)
						{							
							//success
							Intent broadcast = new Intent(); 
							broadcast.setAction("quadafen.music.classic.Audio66841.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success. Status remains
							// FRESH as loadPlaylist left it.
							currentPlaylist = data;
							broadcast.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent(); 
						broadcast.setAction("quadafen.music.classic.Audio66841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist set: STALE, NOT_FOUND,
						// ERROR_LOADING, or FRESH when getPlaylist returned null.
						broadcast.putExtra("quadafen.music.classic.PlaylistManager.extra.STATUS", status.name());						
						broadcast.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);					
					}
				}
			}
		}
		else if ("quadafen.music.classic.Audio66841.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Works from a snapshot of the shared playlist so the null check and the build use the
			// same object.
			Playlist data = currentPlaylist;
			Playlist expanded = null;

			if (data == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);				
				broadcastError(null, null);
			}
			else
			{
				String id = data.getId();
				
				// Each resource id defaults to 0 when missing. Resources.getStringArray throws
				// NotFoundException for an invalid id, and that ends as ERROR_EXPANDING below.
				int filesId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID", 0); 
				int titlesId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
				// An empty filename disables the save. A missing filename does not, and in that
				// case savePlaylist then reports ERROR_SAVING.
				boolean alsoSave = (!"".equals(filename)) && (intent.getBooleanExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				// The cancel flag is read once so both checks agree. A cancel that arrives later
				// is seen only through expandTask.isCancelled.
				final boolean cancelReported = cancelled;
				if (cancelReported)
				{
					//cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					expanded = null;
					broadcastError(null, data.getId());
				}
				else
				{
					if (data != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{	
							expandTask = new PlaylistExpander(data.getId(), data.getName());
							
							if (expandTask != null)
							{
								try
								{
									String[] files = res.getStringArray(filesId);
									String[] titles = res.getStringArray(titlesId);
									String[] descriptions = res.getStringArray(descriptionsId);
									String[] types = res.getStringArray(typesId);
									
									// Carries over the current playlist's id, name, tracks,
									// description, creation time and category, then appends tracks
									// built from the four arrays.
									expanded = expandTask.setTracks(data.getTracks()).setDescription(data.getDescription()).setCreationTime(data.getCreationTime()).setCategory(data.getCategory())
											.addTracks(files, titles, descriptions, types)
											.build();
								}
								catch (Resources.NotFoundException e)
								{
									expanded = null;
								}
							}
						}
					}
				}
				
				if (cancelReported)
				{
					// Already reported as CANCELLED_EXPANDING above
				}
				else if (expandTask != null && expandTask.isCancelled())
				{
					//cancelled
					expanded = null;
					// The expander was cancelled from the main thread during the build, so any
					// result is discarded.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
					
					broadcastError(null, id);
				}
				else
				{
					if (expanded != null)
					{	
						setStatus(PlaylistStatus.EXPANDED);
						
						//success
						if (data != null)
						{							
							Intent broadcast = new Intent(); 
							broadcast.setAction("quadafen.music.classic.Audio66841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before sending, so receivers that
							// call getCurrentPlaylist get the expanded one.
							currentPlaylist = expanded;
							broadcast.putExtra("quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
							sendBroadcast(broadcast);
						}		
						
						if (alsoSave)
						{
							// Runs after the EXPANDED broadcast, so the stored status moves on to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);				
						
						broadcastError(null, id);
					}
				}			
			}
		}
		else if ("quadafen.music.classic.Audio66841.PlaylistManager.action.SAVE".equals(action))
		{
			// savePlaylist sets the status again, either to SAVING or to ERROR_SAVING when there
			// is no playlist or filename.
			setStatus(PlaylistStatus.SAVING);
			
			Playlist data = currentPlaylist;
			String filename = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
			
			savePlaylist(data, filename);				
		}
		else if ("quadafen.music.classic.Audio66841.PlaylistManager.action.CANCEL".equals(action))
		{
			//cancelling is handled in onStartCommand
		}
	}
	
	// This method is invoked on the main thread entering the service.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		if (intent != null)
		{
			String action = intent.getAction();
			
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the request the worker is running now. super still queues CANCEL, and
			// onHandleIntent treats it as a no-op.
			if ("quadafen.music.classic.Audio66841.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (ioTask != null) 
				{ 
					ioTask.state = TaskState.CANCELLED;
				}
				
				if (expandTask != null)
				{
					expandTask.cancel();
				}
											
				// stopSelf without a start id asks for the whole service to stop, which leads to
				// onDestroy.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
    // Cancel any running tasks
    @Override
    public void onDestroy()
    {
    	// An ongoing save is left running so the file is not interrupted partway. Loads are
    	// cancelled.
    	if (status != PlaylistStatus.SAVING)
    	{
			if (ioTask != null && (ioTask.isPending() || ioTask.isRunning()))
	    	{
	    		ioTask.state = TaskState.CANCELLED;
	    	}    		
    	}
   		
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
    	{
    		expandTask.cancel();
    	}
    
    	super.onDestroy();
    } 
}
