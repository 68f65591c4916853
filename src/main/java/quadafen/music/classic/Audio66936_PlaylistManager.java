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
 * <p>
 * A {@link IntentService} subclass for managing {@link Playlist} objects. The service provides a
 * centralized access point for the loading, expansion and storage of Playlists for
 * the application. Clients can perform these operations by declaring specific actions in Intent
 * objects and starting the Manager via {@code startService()}.
 * </p>
 * <p>
 * The Manager uses the {@link SharedPreferences} mechanism to save its current status, which
 * clients can query through the static helper methods. Because the manager handles each
 * request sequentially, clients sending commands to a busy manager should not expect immediate
 * access or responsiveness. The Manager reports results and errors to listening clients by
 * issuing broadcast messages.
 * </p>
 * <p>
 * For an Intent containing an action of EXPAND, the Manager expands the current (in-memory)
 * Playlist. If the EXPAND action includes the filename of the destination file and asks for
 * saving after expanding, the Manager also saves the Playlist to that file when finished.
 * </p>
 */

public class Audio66936_PlaylistManager extends IntentService {

    // Constant Definitions
    private static final String BASE_TAG = "quadafen.music.classic.Audio66936.PlaylistManager";
    /**
     * Clients read the stored status through the static helpers using this same name, so the
     * status survives the service instance and is visible while the service is stopped.
     */
    private static final String PLAYLIST_PREFS_NAME = BASE_TAG;

    // supported Intent actions
    private static final String ACTION_LOAD = BASE_TAG + ".action.LOAD";
    private static final String ACTION_EXPAND = BASE_TAG + ".action.EXPAND";
    private static final String ACTION_SAVE = BASE_TAG + ".action.SAVE";
    private static final String ACTION_CANCEL = BASE_TAG + ".action.CANCEL";

    // message broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED =
            BASE_TAG + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BASE_TAG + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BASE_TAG + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BASE_TAG + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BASE_TAG + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = "quadafen.music.classic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "quadafen.music.classic.PlaylistManager.extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int, so the int multiplication does
     * not overflow before widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;     // 1 Day

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the current playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; only the worker thread and those callers write
     * it.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile. Nothing resets it, so once set it stays set for the life of this instance.
     */
    private volatile boolean cancelRequested;       // flag indicating a CANCEL request was made


    /**
     * Public constructor for the object.
     */

    public Audio66936_PlaylistManager() {

        super("Audio66936_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Loads a {@link Playlist} from a local file.
     *
     * @param filename String object containing the name of the file to load the playlist from
     *
     * @param maxAgeMillis long containing the maximum age of the playlist in milliseconds. If the
     * value of maxAgeMillis is 0 or less, the age of the Playlist is not checked.
     *
     * @return Playlist object containing the information in the file, or null if no playlist could
     * be loaded
     */

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so a slow load does not add to the computed
                // age.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                /* The PlaylistFile class loads the timestamp from the playlist file as a
                 * timestamp value in milliseconds (i.e., the PlaylistFile.timestamp field).
                 * This value is used to determine if the Playlist file is older than the
                 * maximum allowed.
                 */

                    long age = currentTime - playlistFile.timestamp;
                    // A maxAgeMillis of 0 or less turns off the age check. A negative age means a
                    // timestamp in the future, which counts as stale. Example: with the default of
                    // 86,400,000 and an age of 90,000,000 the status becomes STALE and null is
                    // returned. A cancelled load leaves the status at LOADING, a failed load sets
                    // ERROR_LOADING, and both return null.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the {@link PlaylistStatus} stored in the Preferences file.
     *
     * @param contextWrapper Object containing the context for this service
     *
     * @return PlaylistStatus containing the current status of the service, or UNKNOWN
     * if the status could not be read from the Preferences file
     */

    static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
            // constant, and nothing here catches it.
            if (prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        Audio66936_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a {@link Playlist} to a file.
     *
     * @param playlist Playlist object to save
     * @param filename String object containing the name of the file to save to
     */

    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty playlist or filename skips the save and falls through to ERROR_SAVING
        // and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent played = new Intent();
                played.setAction(BROADCAST_PLAYLIST_SAVED);
                played.addCategory(Intent.CATEGORY_DEFAULT);
                played.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(played);
                // This return keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves the current {@link PlaylistStatus} into the Preferences file.
     *
     * @param status PlaylistStatus containing the current status of the service
     */

    private void setStatus(PlaylistStatus status) {

        // The field is set first so broadcastError, which runs on the same thread afterwards,
        // reports the new status. commit() writes synchronously, so the static helpers see the
        // value as soon as this method returns.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast error message containing the current status and extra data.
     *
     * @param filename String containing the name of the file involved, or null if none
     *
     * @param playlistId String containing the id of the playlist, or null if none
     */

    private void broadcastError(String filename, String playlistId) {

        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(error);
    }

    /**
     * Checks whether the stored status shows that a playlist is being expanded.
     *
     * @param contextWrapper Object containing the context for this service
     *
     * @return boolean containing a true value if the playlist is expanding, and a false value if
     * not
     */

    static boolean isExpanding(ContextWrapper contextWrapper) {

        return readStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the service is loading or expanding a playlist.
     *
     * @return boolean containing a {@code true} value if the service is loading or expanding a
     * playlist, or a {@code false} value if not
     */

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the service is saving or expanding a playlist.
     *
     * @return boolean containing a {@code true} value if the service is saving or expanding the
     * playlist, or a {@code false} value if not
     */

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Intent service support methods
     */

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish so the file is not left half written; loads and
        // expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
                playlistFile.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Handles a request to the Playlist Manager on the service's worker thread.
     *
     * @param intent Intent object containing action and filename parameters
     */

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            // LOADING is stored before validating the filename, so even a rejected request is
            // briefly reported as loading.
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // report the result unless the operation was cancelled
                    if (!cancelRequested && (playlistFile == null || !playlistFile.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent played = new Intent();
                                played.setAction(BROADCAST_PLAYLIST_LOADED);
                                played.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                played.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(played);
                            }
                        } else {
                            Intent notplayed = new Intent();
                            notplayed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notplayed.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status holds STALE, NOT_FOUND or ERROR_LOADING,
                            // whichever loadPlaylist left behind.
                            notplayed.putExtra(EXTRA_STATUS, status.name());
                            notplayed.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notplayed);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand (update) a playlist
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is copied once so the whole expansion works on the same
                // playlist even if another thread replaces it.
                Playlist current = currentPlaylist;
                if (current != null) {
                    Playlist playlist = null;
                    Resources r = null;
                    String playlistId = current.getId();
                    boolean saveAfterExpand = false;

                    // A missing extra yields 0, which names no resource, so getStringArray would
                    // throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist rejects a null name and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final boolean cancelReported = cancelRequested;
                    if (cancelReported) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.getId());
                    } else if ((r = getResources()) != null) {
                        expander = new PlaylistExpander(current.getId(),
                                current.getName());
                        if (expander != null) {
                            try {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // The new playlist keeps the id, name, description, existing tracks,
                                // creation date and flags of the current one, and appends the tracks
                                // from the resource arrays.
                                playlist = expander.setDescription(current.getDescription())
                                        .setTracks(current.getTracks())
                                        .setCreationTime(current.getCreationTime())
                                        .setCategory(current.getCategory())
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            } catch (Resources.NotFoundException e) {
                                playlist = null;
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built while a
                    // cancel was arriving is thrown away and does not replace the current one.
                    if (cancelReported) {
                        // Already reported as CANCELLED_EXPANDING above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(expanded);
                        }

                        // The save runs only after the EXPANDED broadcast, so listeners see the
                        // expansion before SAVING and SAVED.
                        if (saveAfterExpand)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save a playlist
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * the ACTION_CANCEL command actually orders no operation because the
                 * onStartCommand() method handled the request already
                 */
            }
        }
    }

    /**
     * This runs on the main thread before the Intent is queued, so a cancel can reach a load or
     * expansion already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the current operation
                cancelRequested = true;

                if (playlistFile != null)
                    playlistFile.state = TaskState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf() ends the service, which triggers onDestroy and drops any requests
                // still in the queue. The call to super below still queues this Intent.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

} // class Audio66936_PlaylistManager
