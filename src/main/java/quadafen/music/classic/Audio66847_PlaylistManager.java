/*
 * Runs playlist loading, expanding and saving as requests queued on one background worker thread,
 * chosen by the LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus in a
 * field and in private shared preferences, so other components can poll progress through the
 * static readStatus helpers, and each outcome is reported by broadcast intent. The loaded or
 * expanded playlist is kept in a static field, so EXPAND and SAVE work on whatever LOAD, EXPAND or
 * setCurrentPlaylist stored last. CANCEL acts in onStartCommand on the main thread by raising a
 * flag and cancelling the file task and expander, which the worker checks after each step.
 */
package quadafen.music.classic;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66847_PlaylistManager extends IntentService {

	/**
	 * Expander for the current EXPAND request; volatile because onStartCommand and onDestroy
	 * cancel it on the main thread while onHandleIntent builds with it on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Last status given to setStatus; broadcastError copies it into the ERROR broadcast, so a
	 * status must be set before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Raised only by a CANCEL intent in onStartCommand and not cleared anywhere here, so after one
	 * CANCEL the LOAD and EXPAND branches of this instance read it as a cancel.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives one service instance within the process, and EXPAND and
	 * SAVE start from it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * File task of the current load or save; each loadPlaylist or savePlaylist call replaces it,
	 * and CANCEL or onDestroy mark it cancelled from the main thread.
	 */
	private volatile PlaylistFile fileHandler;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio66847_PlaylistManager() {
		super("Audio66847_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load neither fails nor is cancelled and the stored
	 * timestamp is within maxAgeMillis; otherwise returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with status unchanged when the task was cancelled, which the caller then
	 * detects.
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		fileHandler = new PlaylistFile();           		        		
		if (fileHandler != null) {
			try {
				// Taken before the load, so age is measured from when loading started.
				long now = System.currentTimeMillis();
	            fileHandler.load(Audio66847_PlaylistManager.this, fileName);
	            if (!fileHandler.isCancelled() && !fileHandler.isFailed()) {	            
		            long age = (now - fileHandler.timestamp);		            
		            // A maxAgeMillis of zero or less turns the age check off. With the default
		            // 86400000, a file stamped 90000000 ms before now gives age 90000000 >
		            // 86400000 and is STALE; a timestamp in the future gives a negative age and is
		            // STALE too.
		            if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
		            	setStatus(PlaylistStatus.STALE);
		            }
		            else {
		    			playlist = fileHandler.getPlaylist(Audio66847_PlaylistManager.this);
		    			setStatus(PlaylistStatus.FRESH);
		            }
	            }
	            else if (fileHandler.isFailed()) {
	            	// A task that was cancelled but did not fail reaches neither branch and leaves
	            	// the status as the caller set it.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
			}
			catch (FileNotFoundException ex) {
				// This catch must precede the IOException catch, which as its superclass would
				// otherwise make it unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {				
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast;
	 * otherwise the status moves from SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to
	 * ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileHandler makes CANCEL target this save.
			fileHandler = new PlaylistFile(playlist);			
			if (fileHandler != null) {
				try {
					fileHandler.save(Audio66847_PlaylistManager.this, fileName);
					// SAVED is stored before the broadcast so a receiver calling readStatus sees
					// it.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();	 
		    		broadcastIntent.setAction("quadafen.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", fileName);	    		
		    		sendBroadcast(broadcastIntent);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Mode 0 keeps the preferences private; commit writes synchronously, so a readStatus call made
	 * right after returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// This preferences name and the STATUS key must match those in readStatus.
		SharedPreferences statusSharedPrefs = getSharedPreferences("quadafen.music.classic.Audio66847.PlaylistManager", 0);
		if (statusSharedPrefs != null) {
			SharedPreferences.Editor editor = statusSharedPrefs.edit();
			if (editor != null) {
	        	editor.putString("STATUS", status.name());
	        	editor.commit();
	        }
		}
	}
	
	/**
	 * The fileName and playlistId extras are added only when non-null, so receivers must allow for
	 * either being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();	 
		broadcastIntent.setAction("quadafen.music.classic.Audio66847.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
			
	/**
	 * Lets any component with a context poll the status without binding to the service; returns
	 * UNKNOWN when nothing was stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusSharedPrefs = contextWrapper.getSharedPreferences("quadafen.music.classic.Audio66847.PlaylistManager", 0);
		if ((statusSharedPrefs != null) && (statusSharedPrefs.contains("STATUS"))) {
			String statusStr = statusSharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// Enum valueOf throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus name.
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Based only on the last stored status, so a service stopped mid-load keeps reporting LOADING
	 * until another status is written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Replaces the shared playlist that later EXPAND and SAVE requests use.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
		
	@Override
	public void onCreate() {      
		super.onCreate();    
	}

	@Override
	public void onDestroy() {
		// A file task is left alone while the status is SAVING, so an in-progress save is not
		// marked cancelled; a pending or running load is.
		if ((status != PlaylistStatus.SAVING) && (fileHandler != null)) {
			if (fileHandler.isPending() || fileHandler.isRunning()) {
				fileHandler.state = TaskState.CANCELLED;
			}
		}
		// Only an expander still pending or running is cancelled.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {			
			expander.cancel();
		}
		super.onDestroy();
	}
		
	/**
	 * Runs on the worker thread, one intent at a time, so the LOAD, EXPAND and SAVE branches never
	 * overlap each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if ("quadafen.music.classic.Audio66847.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String playlistFileName = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
            	// Without the extra, the maximum age is 86400000 ms, which is 24 hours.
            	long maxAgeMillis = intent.getLongExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	if ((playlistFileName == null) || ("".equals(playlistFileName))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(playlistFileName, null);
            	}
            	else {            	
	            	Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
	                // The cancel test comes before the result test, so a playlist loaded just
	                // before a CANCEL is dropped; it also sees an expander cancelled during an
	                // earlier EXPAND.
	                if (cancelled || ((fileHandler != null) && fileHandler.isCancelled()) || ((expander != null) && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(playlistFileName, null);
	                }
	                else if (playlist != null) {
	                	if (playlist != null) {
	            			Intent broadcastIntent = new Intent();	 
	            			broadcastIntent.setAction("quadafen.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// The shared playlist is set before sending so receivers calling
	            			// getCurrentPlaylist get the new one.
	            			currentPlaylist = playlist;
	            			broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", playlistFileName);	 	            			
	                		sendBroadcast(broadcastIntent);
	            		}
	                }
	                else {
	                	Intent broadcastIntent = new Intent();	 
	            		broadcastIntent.setAction("quadafen.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The STATUS extra gives receivers the reason, such as STALE or NOT_FOUND.
	            		broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.STATUS", status.name());
	            		broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", playlistFileName);	 	
	            		sendBroadcast(broadcastIntent);
	                }
	            }
            }
            else if ("quadafen.music.classic.Audio66847.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Null here means no LOAD or setCurrentPlaylist has stored a playlist, which ends
            	// in ERROR_EXPANDING without a playlist id.
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
            		// Kept because the local playlist may be nulled before errors are reported.
            		String playlistId = playlist.getId();
	            	// A missing id defaults to 0, and getStringArray(0) throws
	            	// Resources.NotFoundException, so the request ends in ERROR_EXPANDING.
	            	int filesResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptionsResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	String filenameAfterExpanding = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
	            	// A null filename passes the empty-string test; savePlaylist then rejects it
	            	// with ERROR_SAVING.
	            	boolean saveAfterExpanding = ((!"".equals(filenameAfterExpanding)) && (intent.getBooleanExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
	            	
	            	
	            	// Read once so a cancel seen now is reported once, here, and the later check
	            	// skips it.
	            	final boolean cancelReported = cancelled;
	            	if (cancelReported) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.getId());
	                	playlist = null;
	            	}
	            	else if (playlist != null) {
		            	Resources resources = getResources();
		            	if (resources != null) {
			            	// A new expander per request replaces the previous one, so CANCEL
			            	// targets this build.
			            	expander = new PlaylistExpander(playlist.getId(), playlist.getName());
			            	if (expander != null) {
		    					try {
		    						String[] files = resources.getStringArray(filesResId);
		    						String[] titles = resources.getStringArray(titlesResId);
		    						String[] descriptions = resources.getStringArray(descriptionsResId);
		    						String[] tracksTypes = resources.getStringArray(trackTypesResId);
		    						// Starts from the current playlist's tracks, index, play order
		    						// and repeat mode, adds the four resource arrays, and build
		    						// returns the playlist that replaces the local one.
		    						playlist = expander.setTracks(playlist.getTracks()).setCurrentIndex(playlist.getCurrentIndex()).setPlayOrder(playlist.getPlayOrder()).setRepeatMode(playlist.getRepeatMode()).addTracks(files, titles, descriptions, tracksTypes).build();
		    					}
		    					catch (Resources.NotFoundException ex) {
		    						// Any one missing array fails the whole expansion.
		    						playlist = null;
		    					}
			            	}
			            	else {
			            		playlist = null;
			            	}
		            	}
		            	else {
		            		playlist = null;
		            	}
	            	}
	            	
	            	// A cancel that arrives while the expander builds is seen here.
	            	if (cancelReported) {
	            		// Already reported as CANCELLED_EXPANDING above
	            	}
	            	else if ((expander != null) && (expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	                }
	            	else if (playlist != null) {
	                	// When a save follows, savePlaylist moves the stored status on to SAVED or
	                	// ERROR_SAVING.
	                	setStatus(PlaylistStatus.EXPANDED);
	                	if (playlist != null) {
	            			Intent broadcastIntent = new Intent();	 
	            			broadcastIntent.setAction("quadafen.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	            			  
	                		// Set before sending, as in LOAD, so receivers read the expanded
	                		// playlist.
	                		currentPlaylist = playlist;
	                		broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
	                		sendBroadcast(broadcastIntent);
	            		}	
	            		if (saveAfterExpanding) {
	            			savePlaylist(playlist, filenameAfterExpanding);
	            		}
	                }
	                else {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistId);
	                }
            	}
            	else {
            		// No stored playlist, so neither file name nor id is attached.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if ("quadafen.music.classic.Audio66847.PlaylistManager.action.SAVE".equals(action)) {
            	// SAVING is stored before validation, so isSavingOrExpanding reports true even for
            	// a request savePlaylist then rejects.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME"));
            }
            else if ("quadafen.music.classic.Audio66847.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
	}
	
	/**
	 * Runs on the main thread when an intent arrives, before super queues it, so CANCEL takes
	 * effect while a request is still running; the queued CANCEL later reaches onHandleIntent,
	 * which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            if ("quadafen.music.classic.Audio66847.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (fileHandler != null) {
            		fileHandler.state = TaskState.CANCELLED;
        		}
            	if (expander != null) {
        			expander.cancel();
        		}
            	// stopSelf stops the service, and onDestroy then cancels any file task or expander
            	// still pending or running.
            	stopSelf();        		
            }
		}	
		// super queues the intent for onHandleIntent and returns the service's start mode.
		return super.onStartCommand(intent, flags, startId);
	}

}
