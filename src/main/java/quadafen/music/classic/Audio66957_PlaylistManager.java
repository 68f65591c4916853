/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A loaded or expanded playlist is kept in a static field
 * that all instances share. EXPAND and SAVE read that field, so a LOAD or setCurrentPlaylist has
 * to happen first. Every state change goes through setStatus, which also saves the status name in
 * shared preferences so readStatus and the is* helpers can poll it. A CANCEL is acted on in
 * onStartCommand on the main thread, which sets volatile fields that the worker checks after each
 * step.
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

public class Audio66957_PlaylistManager extends IntentService {
	/**
	 * Shared across instances in the process and kept after the service is destroyed. It is
	 * assigned just before a LOADED or EXPANDED broadcast goes out, so a receiver that calls
	 * getCurrentPlaylist sees the new playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The worker thread writes these, and onStartCommand and onDestroy read or cancel them on the
	 * main thread. Each one holds the task from the latest request until the next request replaces
	 * it.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistFile store;
	
	/**
	 * Set only by a CANCEL in onStartCommand. Nothing in this class clears it, so it stays true
	 * for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast send
	 * its name, so it must be set before either one runs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio66957_PlaylistManager() {
		super("Audio66957_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() { return Audio66957_PlaylistManager.currentPlaylist; }

	/**
	 * Returns the parsed playlist only when the file loads and is fresh enough. Every other
	 * outcome returns null and leaves the reason in status. The clock is read before load runs, so
	 * the age is measured from the start of the request.
	 */
	private Playlist loadPlaylist(String playlistId, long maxAge) {
		Playlist pl = null;
		
		store = new PlaylistFile();
		
		if(store != null) {
			try {
				final long now = System.currentTimeMillis();
			
				store.load(this, playlistId);
				
				// A cancelled store that has not also failed leaves status at LOADING.
				// onHandleIntent then sees store.isCancelled and reports CANCELLED_LOADING.
				if(store.isCancelled() || store.isFailed()) {
					// Nothing to parse
					if(store.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: now 5,000 and timestamp 2,000 give an age of 3,000, which is fresh
					// for any maxAge of 3,000 or more. A timestamp later than now gives a negative
					// age, which counts as stale.
					final long age = (now - store.timestamp);
		
					// A maxAge of zero or less turns off the age check, so any file that loaded is
					// accepted.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						pl = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}
	
	/**
	 * Returns the status last saved by setStatus, or UNKNOWN if nothing was ever saved.
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences("quadafen.music.classic.Audio66957.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null) {
			if(settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio66957_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty id, skips the write and reports ERROR_SAVING. On failure
	 * the id goes out as the FILENAME extra, not as PLAYLIST_ID.
	 */
	private void savePlaylist(Playlist playlist, String playlistId) {
		if(playlist == null || playlistId == null || "".equals(playlistId)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistId, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing store here makes onStartCommand act on this save task, while onDestroy
			// leaves it alone as long as status is SAVING.
			store = new PlaylistFile(playlist);
			if(store != null) {
				try {
					store.save(this, playlistId);
					setStatus(PlaylistStatus.SAVED);
					
					// Send PLAYLIST_SAVED broadcast 
					final Intent broadcastIntent = new Intent();		
					broadcastIntent.setAction("quadafen.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", playlistId);
					sendBroadcast(broadcastIntent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistId, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously on the calling thread, so a readStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences settings = getSharedPreferences("quadafen.music.classic.Audio66957.PlaylistManager", Context.MODE_PRIVATE);
    	if(settings != null) {
    		final SharedPreferences.Editor editor = settings.edit();
    		if(editor != null) {
    			editor.putString("STATUS", newStatus.name());
    			editor.commit();
    		}
    	}
	}

	/**
	 * The STATUS extra is read from the field when the broadcast is sent, so callers set the
	 * status first. The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("quadafen.music.classic.Audio66957.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("quadafen.music.classic.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers read only the persisted status, so any context can call them. EXPANDING counts
	 * as busy for isLoading and isSaving as well as here.
	 */
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save that is in progress is not cancelled here, so a destroy during SAVING lets the
		// write finish. Other pending or running store tasks are marked cancelled by setting their
		// state directly.
		if((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
			store.state = TaskState.CANCELLED;
		}
		if((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles one intent at a time by its action string. A null intent or an unknown action does
	 * nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if("quadafen.music.classic.Audio66957.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistId = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
				// This value is passed unchanged as maxAge, so a value of zero or less accepts a
				// file of any age.
				final long maxAgeSecs = intent.getLongExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);		// Not older than 24 hours...
				
				if((playlistId == null) || "".equals(playlistId)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistId, null);
				} else {
					final Playlist playlist = loadPlaylist(playlistId, maxAgeSecs);
	
					// The expander check also matches an expander left over from an earlier EXPAND
					// on this instance. The cancelled flag stays set after any CANCEL, so either
					// case turns this load into CANCELLED_LOADING.
					if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistId, null);
					} else if(playlist != null) {
						if(playlist != null) {
							// Send PLAYLIST_LOADED broadcast
							final Intent broadcastIntent = new Intent();		
							broadcastIntent.setAction("quadafen.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							Audio66957_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", playlistId);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Send PLAYLIST_NOT_LOADED broadcast
						final Intent broadcastIntent = new Intent();		
						// This branch runs when loadPlaylist returned null without a cancellation.
						// The STATUS extra then carries whatever loadPlaylist last set, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.setAction("quadafen.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", playlistId);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if("quadafen.music.classic.Audio66957.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Without an earlier LOAD, EXPAND or setCurrentPlaylist this is null, and the
				// request ends as ERROR_EXPANDING with no ids.
				final Playlist bloatedPlaylist = Audio66957_PlaylistManager.currentPlaylist;
				if(bloatedPlaylist != null) {
					final String bloatedPlaylistId = bloatedPlaylist.getId();
	
					Playlist playlist = null;
	
					// A missing resource id defaults to 0. getStringArray then throws
					// Resources.NotFoundException, which is caught below and ends as
					// ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistId = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
					// A missing FILENAME gives null, and !"".equals(null) is true, so the save
					// flag alone decides. savePlaylist then reports ERROR_SAVING for the null id.
					final boolean saveExpanded = (!"".equals(playlistId) 
							&& intent.getBooleanExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// Takes a snapshot of the flag, so a cancellation seen before the build is
					// reported only once. A CANCEL that arrives during the build is caught later
					// through expander.isCancelled.
					final boolean cancelReported = cancelled;
					if(cancelReported) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, bloatedPlaylist.getId());
					} else if(bloatedPlaylist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							expander = new PlaylistExpander(bloatedPlaylist.getId(), bloatedPlaylist.getName());
							if(expander != null) {
								try {
									final String[] fileNames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);		
									
									// Passes the base playlist's description, creation time,
									// tracks and category to the expander, gives the four resource
									// arrays to addTracks, and build returns the expanded
									// playlist.
									playlist = expander.setDescription(bloatedPlaylist.getDescription())
											.setCreationTime(bloatedPlaylist.getCreationTime())
											.setTracks(bloatedPlaylist.getTracks())
											.setCategory(bloatedPlaylist.getCategory())
											.addTracks(fileNames, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									playlist = null;
								}
							}
						}
					}
	
					if(cancelReported) {
						// Already reported as CANCELLED_EXPANDING above
					} else if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, bloatedPlaylistId);
					} else if(playlist != null) {
						// EXPANDED is stored before the broadcast and before any save, so a save
						// then replaces it with SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null) {
							// Send PLAYLIST_EXPANDED broadcast
							final Intent broadcastIntent = new Intent();		
							broadcastIntent.setAction("quadafen.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							Audio66957_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcastIntent);
						}
						if(saveExpanded) {
							savePlaylist(playlist, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, bloatedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("quadafen.music.classic.Audio66957.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and treats a null current playlist or a missing
				// id as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String playlistId = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
				final Playlist playlist = Audio66957_PlaylistManager.currentPlaylist;
				
				savePlaylist(playlist, playlistId);
			} else if("quadafen.music.classic.Audio66957.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before the worker handles it, so CANCEL can
	 * reach a task that is already running. The CANCEL intent is still passed to super, and if
	 * onHandleIntent receives it, that branch does nothing.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null && "quadafen.music.classic.Audio66957.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(store != null) {
				store.state = TaskState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
    	}
		return super.onStartCommand(intent, flags, startId);
	}
}
