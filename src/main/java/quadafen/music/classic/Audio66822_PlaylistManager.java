/*
 * Runs as an Android IntentService that loads a playlist through PlaylistFile, grows it with
 * string-array resources through PlaylistExpander, and saves it again. LOAD, EXPAND and SAVE
 * intents are handled one at a time on the worker thread in onHandleIntent. CANCEL is acted on at
 * once in onStartCommand on the main thread, by setting volatile flags and task states that the
 * worker checks. Each step's outcome is kept in a PlaylistStatus that setStatus also writes to
 * private shared preferences, so static helpers can read it from any context, and results go out
 * as broadcasts carrying the filename, status or playlist ID. The static currentPlaylist holds the
 * last loaded or expanded playlist and is the input to EXPAND and SAVE, so a LOAD or
 * setCurrentPlaylist must come first.
 */
package quadafen.music.classic;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service for loading, expanding and saving playlists.
 *
 */
public class Audio66822_PlaylistManager extends IntentService
{
    public static final String ACTION_LOAD = "quadafen.music.classic.Audio66822.PlaylistManager.action.LOAD";
    
    public static final String ACTION_EXPAND = "quadafen.music.classic.Audio66822.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "quadafen.music.classic.Audio66822.PlaylistManager.action.SAVE";
    
    /**
     * This action is picked up in onStartCommand before the intent is queued; onHandleIntent does
     * nothing with it.
     */
    public static final String ACTION_CANCEL = "quadafen.music.classic.Audio66822.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcasts go out with CATEGORY_DEFAULT and no target component; NOT_LOADED and ERROR also
     * carry EXTRA_STATUS with the PlaylistStatus name.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "quadafen.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "quadafen.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "quadafen.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "quadafen.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "quadafen.music.classic.Audio66822.PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = "quadafen.music.classic.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra and a default of 86400000 ms (24 × 60 × 60 × 1000, one day); zero or
     * a negative value turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each resource ID extra names a string array; an absent extra reads as 0, which is no valid
     * resource, so getStringArray throws and the expand fails.
     */
    public static final String EXTRA_FILES_RES_ID = "quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "quadafen.music.classic.PlaylistManager.extra.STATUS";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Preference file in which setStatus keeps the "STATUS" key.
     */
    private static final String PREFS_NAME = "quadafen.music.classic.Audio66822.PlaylistManager";
    
    /**
     * Static, so shared by every instance of the service and by package code using the accessors;
     * replaced by a successful LOAD or EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; each load or save replaces it with a new PlaylistFile.
     */
    private volatile PlaylistFile store;
    private volatile PlaylistExpander expander;
    
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the status; setStatus keeps it and the preferences in step, and broadcasts
     * read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Returns the current playlist.
     * 
     * @return the current playlist
     */
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns the last status of the playlist manager saved in the shared preferences.
     * 
     * @param context the context to get the shared preferences from
     * @return the saved status
     */
    
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        // Reads what setStatus last persisted, so the answer reflects the latest step even after
        // the service has stopped.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        // With no "STATUS" key written yet, UNKNOWN is returned.
        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(statusName);
        }
        
        return result;
    }
    
    /**
     * Tests whether the PlaylistManager is in expanding mode.
     *  
     * @param context the context to get the status from
     */
    
    static boolean isExpanding(ContextWrapper context)
    {
        return Audio66822_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Tests whether the PlaylistManager is in loading or expanding mode.
     *  
     * @param context the context to get the status from
     */
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = Audio66822_PlaylistManager.getStatus(context);
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Tests whether the PlaylistManager is in saving or expanding mode.
     *  
     * @param context the context to get the status from
     */
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = Audio66822_PlaylistManager.getStatus(context);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Sets the current playlist in the static variable.
     * 
     * @param playlist the playlist to set
     */
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Sets the status of the Playlist Manager and saves it to the shared preferences.
     * 
     * @param newStatus the new status
     */
    
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set first, so a broadcast sent right after this call carries the new
        // status.
        status = newStatus;
        
        // Save the status to user data preferences
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit finishes the write before returning, so a getStatus call made afterwards
                // sees the new name.
                editor.commit();
            }
        }
    }
    
    
    /**
     * Broadcasts an error together with the current status.
     * 
     * @param filename the filename that caused the error
     * @param id the playlist ID to include in the broadcast
     */
    
    private void broadcastError(String filename, String id)
    {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the status before calling this, since its name goes into EXTRA_STATUS;
        // filename and ID are added only when non-null.
        outIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
            outIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (id != null)
        {
            outIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        
        this.sendBroadcast(outIntent);
    }
    
    /**
     * Loads a playlist from storage
     * 
     * @param filename the relative path to the playlist file
     * @param maxAgeMillisecs the maximum age of the file in milliseconds
     * 
     * @return a loaded Playlist instance
     */
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Stays null unless the file loads, is neither cancelled nor failed, and passes the age
        // check; callers read the reason for null from status.
        Playlist result = null;
        
        // Published in the field before loading so a CANCEL or onDestroy can mark this load
        // cancelled while it runs.
        store = new PlaylistFile();
        
        if (store != null)
        {
            try
            {
                // Load playlist from file
                long currentTime = System.currentTimeMillis();
                
                // The current time was taken before this call, so the file's age is measured from
                // when loading began.
                store.load(this, filename);
                
                // A store that is cancelled but not failed sets no status here and leaves LOADING;
                // onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
                if (!store.isCancelled() && !store.isFailed())
                {
                    long diff = currentTime - store.timestamp;
                    
                    // Example: a maximum of 86400000 and a file stamped 90000000 ms ago give diff
                    // 90000000 > 86400000, so STALE and a null result; a timestamp in the future
                    // (diff < 0) is also stale, and a maximum of 0 or less accepts any age.
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs))
                    {
                        // Stale file
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Fresh file
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (store.isFailed())
                {
                    // Reached for a failed store whether or not it was also cancelled.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException, of which it is a subclass, so a missing file becomes
                // NOT_FOUND rather than ERROR_LOADING.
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
     * Saves a playlist to storage
     * 
     * @param playlist the playlist to save
     * @param filename the relative path to the playlist file
     */
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Both invalid-input branches set ERROR_SAVING and broadcast the filename as given (null
        // or empty) with no ID.
        if (playlist == null)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(filename, null);
        }
        else if (filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            broadcastError(filename, null);
        }
        else
        {
            // Set here too so the save started from EXPAND also shows SAVING while writing, which
            // onDestroy checks before touching the store.
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces any store from an earlier load, so a CANCEL now targets this save.
            store = new PlaylistFile(playlist);
            
            if (store != null)
            {
                try
                {
                    store.save(this, filename);
                    
                    // SAVED is set only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    
                    this.sendBroadcast(outIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Creates the service with the name of its worker thread.
     */
    
    public Audio66822_PlaylistManager()
    {
        // The name given to IntentService names its worker thread.
        super("Audio66822_PlaylistManager");
    }
    
    /**
     * Overrides the onCreate callback.
     */
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
        
    /**
     * Overrides the onDestroy callback.
     */
    
    @Override
    public void onDestroy()
    {
        // A store is left alone while saving so destruction does not interrupt a write; a pending
        // or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (store != null && (store.isPending() || store.isRunning()))
            {
                store.state = TaskState.CANCELLED;
            }
        }
        
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
     
    /**
     * Overrides the onHandleIntent callback.
     * Starts loading, expanding or saving based on the actions in the intent.
     */
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Runs on the worker thread; queued intents are handled one after another, never at
            // the same time.
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before any check, so isLoadingOrExpanding is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                // A null or empty filename fails at once with ERROR_LOADING and no file access.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves
                    // LOADING when the store was cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilisecs);
                    
                    // Cancellation wins over a result, so a playlist loaded before CANCEL arrived
                    // is dropped and currentPlaylist is kept; an expander left cancelled by an
                    // earlier expand also counts here.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The broadcast carries only the filename, so receivers fetch the
                            // playlist through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(outIntent);
                        }
                    }
                    else
                    {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING; EXTRA_STATUS tells receivers
                        // which one.
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
            
                        this.sendBroadcast(outIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                
                // The static is read once, so a later change to currentPlaylist does not alter
                // this run.
                Playlist oldPlaylist = currentPlaylist;
                
                // With no prior LOAD or setCurrentPlaylist there is nothing to expand; the error
                // carries neither filename nor ID.
                if (oldPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String id = oldPlaylist.getId();
                    
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still calls
                    // savePlaylist, which reports ERROR_SAVING; only an empty string turns saving
                    // off.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // Captured once so the reporting below knows this case was already broadcast
                    // and does not report it twice.
                    final boolean cancelReported = cancelled;
                    if (cancelReported)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.getId());
                    }
                    else if (oldPlaylist != null)
                    {
                        Resources res = getResources();
                        
                        if (res != null)
                        {
                            // Stored in the field before building so CANCEL or onDestroy can
                            // cancel it mid-build; it keeps the old playlist's ID and name.
                            expander = new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getName());
                        
                            if (expander != null)
                            {
                                try
                                {
                                    // Any missing array, including one whose ID was left at 0,
                                    // throws before the builder runs and leaves playlist null.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                    // The builder starts from the old tracks and metadata and
                                    // appends the four arrays, so the result is the old playlist
                                    // plus new tracks under the same ID.
                                    playlist = expander.setTracks(oldPlaylist.getTracks())
                                            .setDescription(oldPlaylist.getDescription())
                                            .setCreationTime(oldPlaylist.getCreationTime())
                                            .setCategory(oldPlaylist.getCategory())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    playlist = null;
                                }
                            }
                        }
                    }
                    
                    // A cancelled expander is checked before the result, so a playlist built while
                    // CANCEL arrived is discarded.
                    if (cancelReported)
                    {
                        // Already reported as CANCELLED_EXPANDING above
                    }
                    else if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null)
                    {   
                        // EXPANDED is set before the broadcast and any save, which then moves the
                        // status to SAVING and on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null)
                        {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Replaced before broadcasting so receivers see the expanded playlist
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            this.sendBroadcast(outIntent);
                        }
                        
                        // Saving runs within the same intent, so receivers get EXPANDED first,
                        // then SAVED or ERROR.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // Reached when a resource array was missing, getResources returned null,
                        // or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                // SAVE writes whatever currentPlaylist holds now; a null one ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so CANCEL takes
     * effect while another intent is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                
                if (store != null)
                {
                    // Unlike onDestroy, this also marks a save in progress as cancelled.
                    store.state = TaskState.CANCELLED;
                }
                
                if (expander != null)
                {
                    expander.cancel();
                }
                
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // the store and expander.
                this.stopSelf();
            }
        }
        
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
