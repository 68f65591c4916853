/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. A loaded or expanded playlist goes into the static
 * currentPlaylist, which EXPAND and SAVE then read, so those succeed only after a load, an
 * expansion or setCurrentPlaylist has filled it. Every state change passes through setStatus,
 * which also persists the status name so the static readStatus helpers can query it from any
 * context. CANCEL is handled in onStartCommand on the calling thread, raising a flag and
 * cancelling the active file task or expander.
 */
package quadafen.music.classic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

//Service
public class Audio66964_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives this service instance and is shared with every caller of
	 * getCurrentPlaylist and setCurrentPlaylist in the process; requests replace it only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy read it from another thread to
	 * cancel it.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND on this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio66964_PlaylistManager() {
		super("Audio66964_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the stored playlist only when loading neither failed nor was cancelled and the file
	 * is no older than maxAge; otherwise returns null after setting NOT_FOUND, STALE or
	 * ERROR_LOADING, except a cancelled load, which leaves the status for the caller to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
    	playlistFile = new PlaylistFile();
    	
		if ((playlistFile != null)) {
			try {
	    		// Taken before loading, so age is measured from the start of the request rather
	    		// than from the end of the read.
	    		long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					// task cancelled or stopped
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - playlistFile.timestamp;
					// A maxAge of zero or less turns the check off, and a future timestamp
					// (negative age) counts as stale. With the default 86,400,000 ms, a file
					// stamped 90,000,000 ms before now gives age 90,000,000 > 86,400,000, so STALE
					// and a null result.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						// playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						// playlist is relatively fresh
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe)  {
				// file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the same preferences file setStatus writes, so callers without a reference to the
	 * service can learn its state; returns UNKNOWN until something has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper base) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			base.getSharedPreferences(
					"quadafen.music.classic.Audio66964.PlaylistManager",
					Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
     * error broadcast carrying the filename; only a completed save broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	// check params
    	if (playlist == null || filename == null || "".equals(filename)) {
    		// go into error state and exit
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

		setStatus(PlaylistStatus.SAVING);
		
    	playlistFile = new PlaylistFile(playlist);

    	if (playlistFile == null) return;
    	
    	try {
    		playlistFile.save(this, filename);

    		setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("quadafen.music.classic.Audio66964.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename);
	    	sendBroadcast(intent);
    	} catch (IOException ioe) {
    		ioe.printStackTrace();
    		
    		// go into error state and exit
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    }
    
    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and a receiver calling readStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	// update status flag in shared prefs
        SharedPreferences prefs = 
        	getSharedPreferences(
        			"quadafen.music.classic.Audio66964.PlaylistManager",
        			Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("STATUS", status.name());
		        editor.commit();
	        }
        }
    }
    
    /**
     * Carries the current status name, so the error status must be set before calling this;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistid) {
    	Intent intent = new Intent();
    	intent.setAction("quadafen.music.classic.Audio66964.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("quadafen.music.classic.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
        	intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistid != null) {
        	intent.putExtra("quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlistid);
    	}
    	sendBroadcast(intent);
    }
    

    /**
     * Each helper rereads the persisted status, so it answers even when no instance is running; a
     * service stopped mid-request leaves LOADING, EXPANDING or SAVING stored.
     */
    static boolean isExpanding(ContextWrapper base) {
    	return readStatus(base) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper base){
    	PlaylistStatus status = readStatus(base);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper base) {
    	PlaylistStatus status = readStatus(base);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
    	super.onCreate();
    	
	}

	/**
	 * Leaves a file task alone while the status is SAVING, but cancels a pending or running load
	 * task and any pending or running expander before the base class shuts down its worker.
	 */
	@Override
	public void onDestroy() {
    	// cancel playlist file task unless it is saving
    	if (status != PlaylistStatus.SAVING
    			&& 
    			playlistFile != null
    			&&
    			(playlistFile.isPending() || playlistFile.isRunning())
    		) {
    		playlistFile.state = TaskState.CANCELLED;
    	}	
    	
    	// interrupt expander if necessary
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time; any action other than LOAD, EXPAND or SAVE,
	 * CANCEL included, does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		if ("quadafen.music.classic.Audio66964.PlaylistManager.action.LOAD".equals(action)) {
	    		// handle LOAD command

	    		setStatus(PlaylistStatus.LOADING);
	    		
	    		final String filename = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");	    	
	    		// Defaults to one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
	    		final long maxAgeMillis = intent.getLongExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);	    	
	    		
	    		if (filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename,null);
	    		} else {
	    			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	        	    	
	    			// The flag, a cancelled file task, or an expander left cancelled by an earlier
	    			// EXPAND each turn this load into CANCELLED_LOADING, even when a playlist was
	    			// read.
	    			if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
	    	    		
						// playlist file OR playlist expander was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// send error broadcast
		        		broadcastError(filename, null);
	    			} else {
	    				if (playlist != null) {
		    				if (playlist != null) {
								Intent msg = new Intent();
				    			msg.setAction("quadafen.music.classic.Audio66964.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    	    	msg.addCategory(Intent.CATEGORY_DEFAULT);
				    	    	currentPlaylist = playlist;
				    	    	msg.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename);
				    	    	sendBroadcast(msg);
		    				}
	    				} else {
	    	    			// Reached when loadPlaylist returned null; the status extra tells
	    	    			// receivers why, such as NOT_FOUND, STALE or ERROR_LOADING.
	    	    			Intent msg = new Intent();
	    	    			msg.setAction("quadafen.music.classic.Audio66964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	    	    	msg.addCategory(Intent.CATEGORY_DEFAULT);
	    	    	    	msg.putExtra("quadafen.music.classic.PlaylistManager.extra.STATUS", status.name());
	    	    	    	msg.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename);
	    	    	    	sendBroadcast(msg);
	    	    		}
	    			}
	    		}
    	    } else if ("quadafen.music.classic.Audio66964.PlaylistManager.action.EXPAND".equals(action)) {
    	    		// handle EXPAND command
    	    		
					setStatus(PlaylistStatus.EXPANDING);
    	    		
    	    		final Playlist playlist = currentPlaylist;
    	    		if (playlist == null) {
    	    			// nothing to expand
    	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    			broadcastError(null, null);
    	    			return;
    	    		}
    	    		final String playlistid = (playlist != null ? playlist.getId() : null);
    	    		
    	    		// Each id defaults to 0 when the extra is missing; getStringArray then throws
    	    		// Resources.NotFoundException and the request ends in ERROR_EXPANDING.
    	    		final int filesResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID", 0);
    	    		final int titlesResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID", 0);
    	    		final int descriptionsResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    	    		final int typesResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    	    		final String filename = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
    	    		// A missing filename (null) still passes the empty-string test, so a requested
    	    		// save is attempted and savePlaylist fails with ERROR_SAVING.
    	    		final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
    	    		
    	    		Playlist newPlaylist = null;

    	    		// Snapshot of the flag, so the checks below use the same value that chose this
    	    		// branch even if a CANCEL arrives meanwhile.
    	    		final boolean cancelReported = cancelled;
    	    		if (cancelReported) {
    					// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// send error broadcast
		        		broadcastError(null, (playlist != null ? playlist.getId() : null));
    	    		} else if (playlist != null) {
						// expand playlist via resources
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(playlist.getId(), playlist.getName());
							if (expander != null) {
								try {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(typesResId);
	    		    				
									// Built from the old playlist's tracks, description, creation
									// time and category plus the four resource arrays.
									newPlaylist = expander
										.setTracks(playlist.getTracks())
										.setDescription(playlist.getDescription())
										.setCreationTime(playlist.getCreationTime())
										.setCategory(playlist.getCategory())
										.addTracks(files, titles, descriptions, types)
										.build();
								} catch (Resources.NotFoundException e) {
									newPlaylist = null;
								}
							}
						}
					}
	    			
	    			// A cancelled expander reports CANCELLED_EXPANDING even when build returned
	    			// nothing, so cancellation wins over failure.
	    			if (cancelReported) {
	    				// Already reported as CANCELLED_EXPANDING above
	    			} else if ((expander != null) && expander.isCancelled()) {
	    				
						// expander was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// send error broadcast
		        		broadcastError(null, playlistid);
		        		
	    			} else if (newPlaylist == null) {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				// send error broadcast
		        		broadcastError(null, playlistid);
	    			} else {
	    				// success
	        			setStatus(PlaylistStatus.EXPANDED);
	        			
	    				if (newPlaylist != null) {
	    					Intent msg = new Intent();
	    	    			msg.setAction("quadafen.music.classic.Audio66964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	    	    	msg.addCategory(Intent.CATEGORY_DEFAULT);
	    	    	    	// Replaced before the broadcast so receivers that call
	    	    	    	// getCurrentPlaylist find the expanded playlist.
	    	    	    	currentPlaylist = newPlaylist;
	    	    	    	msg.putExtra("quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
	    	    	    	sendBroadcast(msg);
	    	    		}
	    				
	        			// Runs after EXPANDED was broadcast, so status moves on to SAVING and then
	        			// SAVED or ERROR_SAVING.
	        			if (saveAfterExpanding) {
	        				// save playlist
		        			savePlaylist(newPlaylist, filename);
	        			}
	    			}
	        	} else if ("quadafen.music.classic.Audio66964.PlaylistManager.action.SAVE".equals(action)) {
		    		// handle SAVE command
	    	    	
					setStatus(PlaylistStatus.SAVING);

					final Playlist playlist = currentPlaylist;
	    	    	final String filename = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
	    	    	
	    	    	savePlaylist(playlist, filename);
	    	    }
			
    	}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy with an earlier request.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();

    		if ("quadafen.music.classic.Audio66964.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
		    	// cancel playlist file task
		    	if (playlistFile != null) {
		    		playlistFile.state = TaskState.CANCELLED;
		    	}
		    	
		    	// interrupt expander if necessary
		    	if (expander != null) {
		    		expander.cancel();
		    	}
		    	
				// onDestroy follows and cancels whatever is still pending or running.
				stopSelf();
    		}
    		
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
	}

}
