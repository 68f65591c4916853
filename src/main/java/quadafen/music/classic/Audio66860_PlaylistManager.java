/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and, if it is recent enough, makes it the shared current playlist; EXPAND builds a
 * new playlist from the current one plus tracks from four string-array resources and can then save
 * it; SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can poll it through readStatus and the is*
 * helpers, and each outcome is announced by a broadcast. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags the running PlaylistFile or PlaylistExpander
 * as cancelled so the worker's later checks see it.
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

public class Audio66860_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of this service and outlives any one of them; LOAD
     * and EXPAND replace it on success, EXPAND and SAVE read it as their input, and the static
     * accessors below read and set it directly.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirror of the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so the matching status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * store and expander hold the task in progress so the main thread can cancel it; volatile
     * because the worker thread writes them while onStartCommand and onDestroy read them on the
     * main thread.
     */
    private volatile PlaylistFile store;
    private volatile PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand, so LOAD and EXPAND intents handled afterwards by
     * this instance still see it and take their cancelled branches once past their input checks.
     */
    private volatile boolean cancelled;

    public Audio66860_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super("Audio66860_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the read is cancelled, fails, is stale, or the file is missing or
     * unreadable. Every path except cancel also records a status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeLimitMillisecs) {
        Playlist loadedPl = null;
        // Kept in the field before load starts so a CANCEL arriving mid-read can mark this
        // PlaylistFile cancelled.
        store = new PlaylistFile();
        if (store != null) {
            try {
                // The clock is read before load, so the age check compares the file's timestamp
                // with the moment loading began, not when it finished.
                long now = System.currentTimeMillis();
                store.load(this, fileName);
                // The caller checks this same store for cancellation and reports it, so no status
                // is set on this path.
                if (store.isCancelled()) {
                    // do nothing
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long elapsed = now - store.timestamp;
                    // A limit of zero or less disables the age check. Otherwise a timestamp in the
                    // future (negative elapsed) or older than the limit is stale: with the default
                    // limit of 86,400,000 ms, a file stamped 90,000,000 ms before loading began
                    // gives elapsed 90,000,000 > limit, so STALE and null.
                    if (maxAgeLimitMillisecs > 0L && (elapsed < 0 || elapsed > maxAgeLimitMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        loadedPl = null;
                    } else {
                        loadedPl = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                loadedPl = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                loadedPl = null;
            }
        }
        return loadedPl;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, so any component can call it
     * even when this service is not running; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("quadafen.music.classic.Audio66860.PlaylistManager", 0);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio66860_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast.
     * Otherwise SAVING is set before the new PlaylistFile is created, which is what makes
     * onDestroy leave the write running; success sets SAVED and broadcasts PLAYLIST_SAVED with the
     * file name, and an IOException sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing store here means a CANCEL in onStartCommand marks this save's PlaylistFile
            // cancelled, although onDestroy spares it.
            store = new PlaylistFile(playlist);
            if (store != null) {
                try {
                    store.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("quadafen.music.classic.Audio66860.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * The field is updated first, then the name is written synchronously with commit(), so a
     * readStatus call made right after sees the new value; mode 0 is Context.MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("quadafen.music.classic.Audio66860.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so each caller sets the failure status first;
     * the file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quadafen.music.classic.Audio66860.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING and EXPANDING both count as work in progress; the status is read once so both
     * comparisons test the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVE intents set SAVING first, so this holds from the start of a save until it ends in SAVED
     * or ERROR_SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cancel unfinished work, except a save in progress
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
            store.state = TaskState.CANCELLED;
        // The expander is cancelled whenever it is still pending or running, whatever the status
        // is.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread, one intent at a time in arrival order; a CANCEL intent also
        // arrives here after onStartCommand has already acted on it.
        extractIntentAndProcess(intent);
    }

    private void extractIntentAndProcess(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // LOADING is set first so the is* helpers report work in progress while the file is
            // read.
            if ("quadafen.music.classic.Audio66860.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
                // Without a MAX_AGE_MILLISECS extra the limit is one day; a value of zero or less
                // turns off the stale check.
                long maxAgeLimit = intent.getLongExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeLimit);
                    // Cancellation is checked before the result, so a CANCEL wins even if a
                    // playlist was read. expander may still hold the one from an earlier EXPAND on
                    // this instance, and its cancelled state counts here too.
                    if (cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                            // The STATUS extra carries whatever loadPlaylist set, such as STALE or
                            // NOT_FOUND. After a hasFailed read it is ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("quadafen.music.classic.Audio66860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("quadafen.music.classic.Audio66860.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful, fresh load replaces the shared current playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("quadafen.music.classic.Audio66860.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The shared playlist is read once into source, so a change to it during the build
                // does not affect this run.
                Playlist source = currentPlaylist;
                Playlist expandedPl = null;
                String sourcePlaylistId = null;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    sourcePlaylistId = source.getId();
                    // A missing resource id extra yields 0; an id with no string-array resource
                    // makes getStringArray throw NotFoundException, which ends in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
                    boolean autoSave = false;
                    // "".equals(fileName) is false for a null name, so a null FILENAME with
                    // SAVE_AFTER_EXPANDING true still sets autoSave, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        autoSave = true;
                    }
                    // The flag is sampled once; a CANCEL that arrives after this is caught through
                    // expander.isCancelled below, and the sample keeps the final checks from
                    // reporting the same cancel twice.
                    final boolean cancelReported = cancelled;
                    if (cancelReported) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.getId());
                        expandedPl = null;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before the build so onStartCommand or onDestroy
                            // can cancel it mid-build.
                            expander = new PlaylistExpander(source.getId(), source.getName());
                            if (expander != null) {
                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Copies the source's tracks, description, creation time and
                                    // category, then appends tracks from the four arrays; id and
                                    // name come from the constructor.
                                    expandedPl = expander.setTracks(source.getTracks())
                                            .setDescription(source.getDescription())
                                            .setCreationTime(source.getCreationTime())
                                            .setCategory(source.getCategory())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    expandedPl = null;
                                }
                            }
                        }
                    }
                    if (cancelReported) {
                        // Already reported as CANCELLED_EXPANDING above
                    } else if (expander != null && expander.isCancelled()) {
                        // A cancel that landed during the build is reported here, ahead of the
                        // null check, even if build returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPl == null) {
                        // Null here means getResources returned null, a resource lookup threw, or
                        // build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("quadafen.music.classic.Audio66860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared current one before the
                            // broadcast is sent.
                            currentPlaylist = expandedPl;
                            broadcastIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID", expandedPl.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after EXPANDED is broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (autoSave) {
                            savePlaylist(expandedPl, fileName);
                        }
                    }
                }
            } else if ("quadafen.music.classic.Audio66860.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE uses whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist source = currentPlaylist;
                String fileName = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
                savePlaylist(source, fileName);
            } else if ("quadafen.music.classic.Audio66860.PlaylistManager.action.CANCEL".equals(action)) {
                ; // cancelled flag already set by the time we get here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if ("quadafen.music.classic.Audio66860.PlaylistManager.action.CANCEL".equals(action)) {
                // Flags both tasks that may be in progress; the worker's checks in
                // extractIntentAndProcess read these volatile fields.
                cancelled = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks the service to stop, which leads to
                // onDestroy.
                stopSelf();
            }
        }
        // The intent is still handed to IntentService, which queues it for the worker.
        return super.onStartCommand(intent, flags, startId);
    }
}
