/*
 * Runs as an Android IntentService that reads and writes a playlist file through PlaylistFile and
 * appends tracks from string-array resources through PlaylistExpander. Work intents (LOAD, EXPAND,
 * SAVE) are handled one at a time on the worker thread in onHandleIntent. CANCEL is handled
 * immediately in onStartCommand on the main thread, flipping volatile flags and task states that
 * the worker checks between steps. Every step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static helpers can ask for it from any context, and outcomes
 * are announced by broadcasts with filename, status or playlist ID. A LOAD or a setCurrentPlaylist
 * call must run before EXPAND or SAVE, since both take their input from the static
 * currentPlaylist.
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
public class Audio66828_PlaylistManager extends IntentService
{
    public static final String ACTION_LOAD = "quadafen.music.classic.Audio66828.PlaylistManager.action.LOAD";
    
    public static final String ACTION_EXPAND = "quadafen.music.classic.Audio66828.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "quadafen.music.classic.Audio66828.PlaylistManager.action.SAVE";
    
    /**
     * Acted on in onStartCommand; the queued copy reaches onHandleIntent and is ignored there.
     */
    public static final String ACTION_CANCEL = "quadafen.music.classic.Audio66828.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcasts are sent with CATEGORY_DEFAULT and no component; NOT_LOADED and ERROR add
     * EXTRA_STATUS holding the PlaylistStatus name.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "quadafen.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "quadafen.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "quadafen.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "quadafen.music.classic.Audio66828.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "quadafen.music.classic.Audio66828.PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = "quadafen.music.classic.PlaylistManager.extra.FILENAME";
    /**
     * Defaults to 86400000 ms, which is 24 × 60 × 60 × 1000, one day; a value of 0 or below
     * disables the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The resource ID extras each name a string array; when absent they read as 0, which
     * getStringArray rejects with NotFoundException, failing the expand.
     */
    public static final String EXTRA_FILES_RES_ID = "quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "quadafen.music.classic.PlaylistManager.extra.STATUS";
    /**
     * Has no effect when EXTRA_FILENAME is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Name of the preference file that holds the "STATUS" key.
     */
    private static final String PREFS_NAME = "quadafen.music.classic.Audio66828.PlaylistManager";
    
    /**
     * Static and therefore shared across instances and with package callers; set by a successful
     * LOAD or EXPAND, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; each load or save puts a fresh PlaylistFile here.
     */
    private volatile PlaylistFile store;
    private volatile PlaylistExpander expander;
    
    /**
     * Once set by CANCEL it stays true for this instance, so each later LOAD or EXPAND it handles
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Kept in step with the preference by setStatus; broadcasts copy its name into EXTRA_STATUS.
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
        
        // The value comes from the preference written by setStatus, so it survives the service
        // stopping.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        // UNKNOWN is the answer until a status has been written.
        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Throws IllegalArgumentException if the stored string names no PlaylistStatus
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
        return Audio66828_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Tests whether the PlaylistManager is in loading or expanding mode.
     *  
     * @param context the context to get the status from
     */
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = Audio66828_PlaylistManager.getStatus(context);
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Tests whether the PlaylistManager is in saving or expanding mode.
     *  
     * @param context the context to get the status from
     */
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = Audio66828_PlaylistManager.getStatus(context);
        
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
        // The field changes first so a broadcast that follows reports the new status.
        status = newStatus;
        
        // Save the status to user data preferences
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit completes before returning, so a later getStatus call reads the new name.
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
        // The status must already be set by the caller because its name is sent here; null
        // filename or ID are simply left out.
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
        // Null unless the file loads, is neither cancelled nor failed and is young enough; the
        // reason for a null result is left in status.
        Playlist result = null;
        
        // Put in the field before load so CANCEL or onDestroy can mark it cancelled during the
        // read.
        store = new PlaylistFile();
        
        if (store != null)
        {
            try
            {
                // Load playlist from file
                long currentTime = System.currentTimeMillis();
                
                // Age is measured from the time taken just before this call.
                store.load(this, filename);
                
                // A cancelled store falls to the else branch below whether or not it also failed.
                if (!store.isCancelled() && !store.isFailed())
                {
                    // diff is how many milliseconds old the file's timestamp is.
                    long diff = currentTime - store.timestamp;
                    
                    // Example: a maximum of 86400000 and a file stamped 3600000 ms ago give diff
                    // 3600000, within limits, so FRESH; a future timestamp gives a negative diff
                    // and is STALE.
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
                else if (!store.isCancelled())
                {
                    // Only a failure without cancellation sets ERROR_LOADING; a cancelled store
                    // leaves LOADING for onHandleIntent to turn into CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so this must come first for a missing
                // file to be reported as NOT_FOUND.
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
        // A null playlist or a null or empty filename sets ERROR_SAVING and sends BROADCAST_ERROR
        // with the filename as given and no ID.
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
            // Repeated here so a save triggered after EXPAND also shows SAVING, the status
            // onDestroy uses to spare a running write.
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the store left from a load, so CANCEL now reaches this save.
            store = new PlaylistFile(playlist);
            
            if (store != null)
            {
                try
                {
                    store.save(this, filename);
                    
                    // Only reached when save returned without throwing.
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
    
    public Audio66828_PlaylistManager()
    {
        // The name passed to IntentService becomes the worker thread's name.
        super("Audio66828_PlaylistManager");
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
        // A write in progress is not interrupted on destruction; any other pending or running
        // store is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (store != null && (store.isPending() || store.isRunning()))
            {
                store.state = TaskState.CANCELLED;
            }
        }
        
        // The expander is cancelled regardless of status.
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
            // Called on the worker thread, one queued intent at a time.
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // Persisted before validation so status checks report loading for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                // An empty or absent filename fails immediately with ERROR_LOADING.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING in status, or LOADING if the
                    // store was cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilisecs);
                    
                    // Any cancellation, including an expander still cancelled from an earlier
                    // expand, outranks a loaded playlist, which is then dropped without touching
                    // currentPlaylist.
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
                            
                            // Receivers get only the filename and read the playlist through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(outIntent);
                        }
                    }
                    else
                    {
                        // Sent for STALE, NOT_FOUND and ERROR_LOADING, told apart by EXTRA_STATUS.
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
                
                // Read once so this run works on a fixed playlist even if the static changes.
                Playlist oldPlaylist = currentPlaylist;
                
                // Nothing to expand before a LOAD or setCurrentPlaylist; the error has no filename
                // or ID.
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
                    // A null filename passes this test, so the flag still leads to savePlaylist
                    // and an ERROR_SAVING; only "" disables saving.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // Remembered so the final reporting block skips a cancellation already
                    // broadcast here.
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
                            // Placed in the field first so a cancel can reach it while building;
                            // ID and name come from the old playlist.
                            expander = new PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getName());
                        
                            if (expander != null)
                            {
                                try
                                {
                                    // A missing array or an ID of 0 throws here, before any
                                    // builder call, leaving playlist null.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                    // Old tracks, description, creation time and category are
                                    // copied and the resource arrays appended, so the result keeps
                                    // the old ID.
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
                    
                    // The cancel checks come before the result check, so a playlist finished
                    // during a cancel is thrown away.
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
                        // Set before the broadcast; a following save then moves the status on to
                        // SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null)
                        {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Updated before the broadcast so getCurrentPlaylist already returns
                            // the expanded playlist to receivers.
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            this.sendBroadcast(outIntent);
                        }
                        
                        // The save happens in this same intent, after the EXPANDED broadcast.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // Covers missing resources, a null getResources and a null build result.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves the current static playlist; null results in ERROR_SAVING.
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
     * Called on the main thread for each start request before queuing, so CANCEL reaches running
     * work immediately.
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
                    // Also marks a save in progress, which onDestroy would leave alone.
                    store.state = TaskState.CANCELLED;
                }
                
                if (expander != null)
                {
                    expander.cancel();
                }
                
                // Requests a stop, which leads to onDestroy and its cancellation checks.
                this.stopSelf();
            }
        }
        
        // The CANCEL intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
