/*
 * Runs playlist load, expand and save requests as an IntentService whose actions, broadcasts and
 * preferences file all carry the Audio66956 prefix. onHandleIntent takes one queued intent at a
 * time on a worker thread and either reads the playlist from a file, grows it from string-array
 * resources, or writes it to a file. The outcome lives in the static currentPlaylist, replaced by
 * LOAD and EXPAND and read by SAVE and EXPAND. Each step stores a PlaylistStatus in a field and in
 * SharedPreferences, so the static getStatus helpers work from any ContextWrapper. CANCEL is
 * handled in onStartCommand, apart from the worker, so it can flag the running work.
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

public class Audio66956_PlaylistManager extends IntentService {

    /**
     * Holds the last status passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker writes it, and broadcastError copies its name into the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the PlaylistFile of the latest load or save. onStartCommand and onDestroy mark it
     * CANCELLED from the main thread while the worker may still be using it.
     */
    private volatile PlaylistFile fileStore;
    /**
     * Holds the expander of the latest EXPAND, so that a CANCEL or onDestroy can call cancel() on
     * it while it builds.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL in onStartCommand on the main thread; volatile so the worker's checks in the
     * LOAD and EXPAND branches see the change.
     */
    private volatile boolean cancelled;
    /**
     * Holds the playlist shared by all requests and by callers of the static accessors; a
     * successful LOAD or EXPAND replaces it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;


    public Audio66956_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio66956_PlaylistManager");
    }


    /**
     * Returns whatever the last successful LOAD or EXPAND, or setCurrentPlaylist, stored; it is
     * null until one of them has run.
     */
    static Playlist getCurrentPlaylist() {
        return Audio66956_PlaylistManager.currentPlaylist;
    }


    /*
    #################
    ## PRIVATE METHODS
    #################
    */

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null unless the file loads, is neither cancelled nor failed, and is young enough.
        // Every other path only sets a status, which onHandleIntent then puts into its broadcast.
        Playlist pl = null;

        // Assigned to the field before loading starts, so a CANCEL arriving mid-load reaches this
        // store through onStartCommand or onDestroy.
        this.fileStore = new PlaylistFile();

        if(fileStore != null) {
            try {
                // The time is read before load, so time spent reading does not count toward the
                // age. Example: a store stamped 5000 ms before now, with the default max age of
                // 86400000 ms, has age 5000, which is in range, so it is returned with FRESH. A
                // stamp after now gives a negative age and STALE.
                long now = System.currentTimeMillis();
                this.fileStore.load(Audio66956_PlaylistManager.this, filename);

                // A cancelled store sets no status here; onHandleIntent sees the cancellation and
                // reports CANCELLED_LOADING instead.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    long age = now - fileStore.timestamp;

                    // A non-positive max age means the stored playlist never goes stale
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        pl = fileStore.getPlaylist(Audio66956_PlaylistManager.this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!fileStore.isCancelled()) {
                    // The store reported failure without throwing, and this is treated like an I/O
                    // error.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to keep
                // NOT_FOUND apart from ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }


    /**
     * Lets other code install the playlist that a later SAVE or EXPAND will work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio66956_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    private void savePlaylist(Playlist plSelf, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING below.
        if(plSelf != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            // The store is replaced while status is SAVING, and that status keeps onDestroy from
            // marking it cancelled during the write.
            this.fileStore = new PlaylistFile(plSelf);

            if(fileStore == null) {
                return;
            }

            try {
                this.fileStore.save(Audio66956_PlaylistManager.this, filename);

                // SAVED is persisted before the broadcast, so receivers that call getStatus see
                // the finished state.
                this.setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("quadafen.music.classic.Audio66956.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(intent);

                // Returning here skips the shared ERROR_SAVING path, which both the invalid-input
                // case and an IOException reach.
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid input or when save throws. The status is set first so that
        // broadcastError copies ERROR_SAVING into its STATUS extra.
        this.setStatus(PlaylistStatus.ERROR_SAVING);

        this.broadcastError(filename, null);
    }


    /**
     * Records the status in the field, for this instance's broadcasts and onDestroy, and in
     * SharedPreferences, for the static getStatus readers. commit() writes synchronously, so the
     * stored value is in place before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus){
        this.status = newStatus;

        SharedPreferences prefs = this.getSharedPreferences("quadafen.music.classic.Audio66956.PlaylistManager", Context.MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString("STATUS", newStatus.name());

                editor.commit();
            }
        }
    }


    /**
     * Reads the persisted status, so it reflects the last setStatus even after the service has
     * stopped; it returns UNKNOWN when nothing was written. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("quadafen.music.classic.Audio66956.PlaylistManager", Context.MODE_PRIVATE);

        if(prefs != null && prefs.contains("STATUS")){
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Checks only the persisted status, so it is true from the moment EXPAND starts until the next
     * setStatus call.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * LOADING gives way to FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING when a load
     * ends, so this reports a load or expansion still under way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * SAVING comes from the SAVE action and from an EXPAND that saves afterwards, through
     * savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
    #######################
    ## OVERRIDDEN METHODS
    #######################
    */


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {

        // While status is SAVING the store is left alone so a write is not cut short; otherwise a
        // pending or running store is marked CANCELLED.
        if(this.status != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isPending() || this.fileStore.isRunning())) {
            this.fileStore.state = TaskState.CANCELLED;
        }

        // A pending or running expansion is told to stop, and its isCancelled then steers
        // onHandleIntent to CANCELLED_EXPANDING.
        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the service is restarted; it is ignored.
        if(intent != null) {
            final String action = intent.getAction();

            if ("quadafen.music.classic.Audio66956.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any check, so getStatus callers see the request even
                // if it fails at once.
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");

                // Defaults to 86400000 ms, which is 24 hours, when the caller gives no
                // MAX_AGE_MILLISECS extra.
                long maxAgeMillis = intent.getLongExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);


                // ERROR_LOADING is set before broadcastError so the broadcast carries it in its
                // STATUS extra.
                if(filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);

                    this.broadcastError(filename, null);
                }
                else {
                    Playlist plNew = this.loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a CANCEL is dropped rather than published. The flag, the store's own state
                    // and any leftover expander all count.
                    if(cancelled ||
                            (this.fileStore != null && this.fileStore.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);

                        this.broadcastError(filename, null);
                    }
                    else if(plNew != null) {
                        if(plNew != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("quadafen.music.classic.Audio66956.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is published before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist gets the new one.
                            Audio66956_PlaylistManager.currentPlaylist = plNew;
                            intentBroadcast.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(intentBroadcast);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null and nothing was cancelled.
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction("quadafen.music.classic.Audio66956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status (STALE, NOT_FOUND or ERROR_LOADING) tells receivers
                        // why no playlist came back.
                        intentBroadcast.putExtra("quadafen.music.classic.PlaylistManager.extra.STATUS", this.status.name());
                        intentBroadcast.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(intentBroadcast);
                    }
                }
            }

            else if ("quadafen.music.classic.Audio66956.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND grows the current playlist with tracks from four string-array resources
                // named in the intent, then publishes the result and can save it.
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist planChange = Audio66956_PlaylistManager.currentPlaylist;

                // With nothing to expand, the error broadcast carries neither a filename nor a
                // playlist id.
                if(planChange == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    this.broadcastError(null, null);
                } else {
                    // The id is captured up front so that every later error broadcast names the
                    // playlist the expansion started from.
                    final String originalPlaylistId = planChange.getId();

                    // A missing extra gives resource id 0; getStringArray then throws
                    // Resources.NotFoundException, which is caught below as ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
                    // Only an empty string turns saving off here. A missing filename still lets
                    // saving proceed, and savePlaylist then rejects the null name. Example: no
                    // FILENAME extra with SAVE_AFTER_EXPANDING true gives an EXPANDED broadcast,
                    // then an ERROR broadcast with ERROR_SAVING and no FILENAME extra.
                    boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist plNew = null;

                    // The flag is copied once, so a CANCEL seen before the work starts is reported
                    // here and not again in the outcome checks below.
                    final boolean cancelReported = cancelled;
                    if(cancelReported) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        this.broadcastError(null, planChange.getId());
                    }
                    else if(planChange != null){
                        Resources res = this.getResources();

                        if(res != null) {
                            // Stored in the field before the resource reads, so a CANCEL during
                            // them can reach it. The expander starts from the current playlist's
                            // id and name.
                            this.expander = new PlaylistExpander(planChange.getId(), planChange.getName());

                            if(expander != null) {
                                try {
                                    // All four arrays are read before any building, so one missing
                                    // resource stops the whole expansion with no partial playlist.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The builder copies tracks, category, description and
                                    // creation time from the current playlist, appends the
                                    // resource tracks, and build() yields the new playlist.
                                    plNew = this.expander
                                            .setTracks(planChange.getTracks())
                                            .setCategory(planChange.getCategory())
                                            .setDescription(planChange.getDescription())
                                            .setCreationTime(planChange.getCreationTime())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                                catch(Resources.NotFoundException e) {
                                    // plNew stays null here; unless the expander was cancelled,
                                    // the outcome checks report ERROR_EXPANDING for
                                    // originalPlaylistId.
                                    plNew = null;
                                }
                            }
                        }
                    }

                    if(cancelReported) {
                        // Already reported as CANCELLED_EXPANDING above
                    }
                    else if((this.expander != null && this.expander.isCancelled())) {
                        // An expander cancelled by onStartCommand or onDestroy while building wins
                        // over any playlist it returned.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        this.broadcastError(null, originalPlaylistId);
                    }
                    else if(plNew != null) {
                        // EXPANDED is set and the playlist is published before the optional save,
                        // so a failing save moves status to ERROR_SAVING only after EXPANDED was
                        // broadcast.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        if(plNew != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("quadafen.music.classic.Audio66956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio66956_PlaylistManager.currentPlaylist = plNew;
                            intentBroadcast.putExtra("quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID", plNew.getId());

                            sendBroadcast(intentBroadcast);
                        }

                        if(saveAfterExpand) {
                            this.savePlaylist(plNew, filename);
                        }
                    }
                    else {
                        // Reached when a resource could not be read or build returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                        this.broadcastError(null, originalPlaylistId);
                    }
                }
            }
            else if ("quadafen.music.classic.Audio66956.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the filename is read; savePlaylist replaces it with SAVED
                // or ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current at this moment; if there is none,
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist(Audio66956_PlaylistManager.currentPlaylist, filename);
            }
            else if ("quadafen.music.classic.Audio66956.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }


    /**
     * Runs on the main thread for each start request before the intent is queued, so a CANCEL
     * reaches work the worker is already doing instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null && "quadafen.music.classic.Audio66956.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            // The flag is raised first, so a LOAD or EXPAND about to check it sees the
            // cancellation even if no store or expander exists yet.
            this.cancelled = true;

            if(this.fileStore != null) {
                // Marks whichever store is current, from a load or a save, without the SAVING
                // check that onDestroy makes.
                this.fileStore.state = TaskState.CANCELLED;
            }

            if(this.expander != null) {
                this.expander.cancel();
            }

            // stopSelf() asks for the service to be stopped, which leads to onDestroy.
            this.stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Sends the ERROR broadcast with the current status name; callers set the status first so that
     * STATUS names the failure. FILENAME and PLAYLIST_ID are added only when non-null, so
     * receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("quadafen.music.classic.Audio66956.PlaylistManager.broadcast.ERROR");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("quadafen.music.classic.PlaylistManager.extra.STATUS", this.status.name());

        if(filename != null) {
            intentBroadcast.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            intentBroadcast.putExtra("quadafen.music.classic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intentBroadcast);
    }
}
