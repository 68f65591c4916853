/*
 * Shows one fixed playlist as a list and drives playback through the bound AudioService and
 * downloads through AudioCacheService. The playlist is either built directly from resource arrays
 * or, when expandable, loaded or expanded by Audio66846_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver and call back into package-visible members here. onStart binds both
 * services and registers three receivers, and onStop saves the playlist, unbinds and unregisters,
 * so the two must stay paired. Player commands go out as startService intents using action strings
 * obtained from the service, and player broadcasts update seek bar, times, title and buttons
 * through AudioServiceReceiver. Shuffle and repeat modes live in a shared preferences file that
 * getShuffleMode and getRepeatMode read first.
 */
package quadafen.music.classic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio66846 extends SherlockListActivity implements View.OnClickListener {

    static boolean verbose = true;
    /**
     * Shared by every instance; onCreate asks it whether the action bar should show home-as-up for
     * the "classic" style.
     */
    private static HomeAsUpPolicy classicChecker = new HomeAsUpPolicy();

    /**
     * True when the track list must come from Audio66846_PlaylistManager instead of being built
     * directly from resource arrays; kept across recreation in the bundle and checked by onRestart
     * and onStop.
     */
    private boolean expandable;
    /**
     * Set by onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * it on every show.
     */
    private static final int MISSING_MEDIA_DIALOG = 0;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_ITEM_INFO_TRACK_INDEX_DIALOG = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String START_PROGRESS_PENDING_STATE = "StartProgressWhenActionReady";
    private static final String REFRESH_PENDING_STATE = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_STATE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_STATE = "StatusText";
    
    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_STATE = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";

    /**
     * Preference keys for getPreferences: savePosition writes all four, and refreshList reads the
     * list index and top offset back.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK_STATE = "currentTrack";
    private static final String LIST_INDEX_STATE = "listIndex";
    private static final String LIST_TOP_STATE = "listTop";
    /**
     * Bundle key for the ListView's own saved state, applied in onResume.
     */
    private static final String LIST_STATE = "listState";
    
    /**
     * History file handed to the action-bar ShareActionProvider in onCreateOptionsMenu.
     */
    private static final String SHARE_HISTORY_FILE_NAME = "share_history.xml";

    /**
     * -1 marks the theme as not yet read; onCreate then fetches it through ShareHelper.
     */
    int themeId = -1;

    private ImageView backgroundImage;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to bindService in onStart and playTrack, and to unbindService in onStop when
     * serviceBound is set.
     */
    private ServiceConnection serviceConnection = new PlayerServiceConnection2(this);
    private Audio66846$AudioServiceReceiver audioServiceReceiver;
    private Audio66846$SetRingtoneReceiver ringtoneReceiver;
    private Audio66846$PlaylistManagerReceiver playlistReceiver;

    /**
     * Most recent task started by refreshCacheStates; onStop cancels it and drops the reference.
     */
    private CacheRefreshTaskAlt loadTask;
    /**
     * Set in every onCreate; refreshList clears it the first time both playlist and audioService
     * are present, after deciding whether to start track 0.
     */
    boolean syncPending;

    /**
     * Contents of the track info dialog; onPrepareDialog renders them and the bundle carries them
     * across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState while the dialog is
     * showing and read back in onCreate with a default of 0.
     */
    int trackInfoScrollY;
    
    /**
     * Item whose information is being fetched; set before the progress dialog is shown, read by
     * onPrepareDialog, and stored in the bundle so a recreated activity can finish the fetch.
     */
    AudioItem pendingItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * shows the spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; only the expandable paths in onCreate set
     * it.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;
    TrackInfoTask infoTask;

    /**
     * A list position plus listOffset gives the playlist index, and a playlist index minus
     * listOffset gives the list position.
     */
    private int listOffset; // use negative values for M3U headers

    Playlist playlist;
    Audio66846_PlaylistManager listLoader;

    AudioService audioService;
    boolean serviceBound = false;
    /**
     * Stops onStart from binding again while its own bind is outstanding; onStop clears it only
     * when serviceBound is set.
     */
    private boolean bindRequested = false;

    AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
    boolean cacheBound;

    /**
     * Display rotation read at the end of onCreate; stays -1 if no display is returned.
     */
    private int rotation = -1;
    
    /**
     * Switches for the context-menu actions and the action-bar share item; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Single toast reused by showToast so a new message replaces the current text.
     */
    private Toast toast = null;

    /**
     * ListView state from onRestoreInstanceState, held until onResume applies and clears it.
     */
    private Parcelable listState;

    // Wire up the playback progress indicator to its animator
    ProgressHandler indicator = new ProgressHandler(new CursorBlinker(this));

    // Wire up the seek bar seeking callback
    Runnable progressUpdater = new ProgressUpdater2(this);

    /**
     * Last text passed to setTrackTitle; saved in the bundle and compared with the no_track string
     * by the receivers to decide whether to blank the title.
     */
    String statusText;

    /**
     * Views found lazily by their setters; onStop nulls trackTitleView and seekBar so the next use
     * looks them up again.
     */
    private TextView trackTitleView;
    private TextView timeTotal;
    TextView timeCurrent;
    SeekBar seekBar;

    boolean blinkVisible = false;
    
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private StreamMode playbackSource = StreamMode.STREAM;
    
    /**
     * Posts work from onPrepareDialog so it runs after that callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the screen, restores dialog and refresh state from the bundle, then obtains the
     * playlist: directly from resource arrays, by a load request to Audio66846_PlaylistManager, or
     * by waiting for the manager job already running to broadcast its result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        
        // Hook up music controls
        // Apply text colour to the track title
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View v = stub.inflate();
            // With nothing inflated the stub is hidden and the title colour step is skipped.
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView tv = (TextView) v.findViewById(R.id.track_title);
                if (tv != null) {
                    try {
                        // If parsing throws IllegalArgumentException the title keeps its layout
                        // colour.
                        tv.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {}
                }
            }
        }

        // Hook up player buttons
        if (playButton == null) {
            // Found here and again lazily in updatePlayPauseButtons; all four transport buttons
            // send clicks to onClick.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
                
        // Hook up indicators
        View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        // The shuffle and repeat boxes are clickable containers; onClick toggles shuffle and
        // cycles repeat.
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get theme id if necessary
        if (themeId == -1) {
            themeId = ShareHelper.getThemeId((Context) this);
        }

        // Set theme in action bar
        ActionBar actionBar = getSupportActionBar(); 
        if (actionBar != null) {
            ShareHelper.setupActionBar(actionBar, false, classicChecker.shouldUseHomeAsUp(this, "classic")); 
            ShareHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // Set the background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(),
                    R.drawable.audio66846_background_image);
        }
        
        // Check for a state change
        boolean useStoredState = false;
        // Restores the info dialog fields, the last title and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO_STATE);

            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            if (pendingItem != null) { // must complete pending task now
                // Makes the load below pass a maximum age of 0 instead of one day.
                useStoredState = true;
            }

            trackInfoTitle = savedInstanceState
                    .getString(TRACK_INFO_TITLE_STATE);
            trackInfoAlbum = savedInstanceState
                    .getString(TRACK_INFO_ALBUM_STATE);
            trackInfoArtist = savedInstanceState
                    .getString(TRACK_INFO_ARTIST_STATE);
            trackInfoYear = savedInstanceState
                    .getString(TRACK_INFO_YEAR_STATE);
            trackInfoShoutcast = savedInstanceState.
                    getString(TRACK_INFO_SHOUTCAST_STATE);
            trackInfoDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION_STATE);
            trackInfoScrollY = savedInstanceState.getInt(
                    TRACK_INFO_SCROLLY_STATE, 0);
            
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
            if (statusText != null) {
                // Shows the saved title at once, before the service reconnects.
                setTrackTitle(statusText);
            }
            
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_PENDING_STATE);
            refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING_STATE);         
            expandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE);
        }

        // Every new instance retries the one-time service sync in refreshList.
        syncPending = true;

        // When the manager is idle this instance starts the work itself; otherwise the running
        // job's broadcast is left to PlaylistManagerReceiver.
        if (!Audio66846_PlaylistManager.isLoadingOrExpanding(this)) {
            expandable = Playlist.isExpandable(this,
                    R.array.Audio66846_track_types,
                    R.array.Audio66846_track_files);
            if (expandable) {
                refreshPending = true;
                // The maximum age is 86400000 ms, one day, on a fresh start, and 0 while an info
                // fetch or the open info dialog is being restored; PlaylistManagerReceiver,
                // registered in onStart, handles the loaded and not-loaded broadcasts.
                loadPlaylist(!useStoredState && !showingTrackInfo ? 86400000L: 0L);
            }
            else {
                // A non-expandable playlist is built in place from the four resource arrays with
                // the saved shuffle and repeat modes, and refreshList installs the adapter at
                // once.
                playlist = new PlaylistExpander(this)
                    .setId("Audio66846/playlist_483263_499528_66846")
                    .setTracks(this, R.array.Audio66846_track_files,
                         R.array.Audio66846_track_titles,
                         R.array.Audio66846_track_descriptions,
                         R.array.Audio66846_track_types)
                    .setSource(PlaylistSource.AUTOMATIC)
                    .setPlayOrder(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(this.getClass().getName())
                    .build();
                refreshList(listView);
            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh start both flags come from the track arrays; after recreation they
                // keep the bundle values.
                expandable = refreshPending = Playlist.isExpandable(this,
                        R.array.Audio66846_track_types,
                        R.array.Audio66846_track_files);
            }
            if (Audio66846_PlaylistManager.isExpanding(this)) {
                // Restores the spinner for an expansion already in progress; before the menu
                // exists showRefreshProgress only sets progressPending.
                showRefreshProgress();
            }
        }

        // Handle volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
                
        WindowHelper.setup(this);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }


    /**
     * Builds the share text for an item: the title, then album, the getYear value (held in
     * albumArtist) and artist in brackets, joined by commas, where present. Example: title "Song",
     * no album, year "1990", artist "B" gives "Song (1990, B)". Shoutcast items get their URI
     * appended after a space. Without a title the URI alone is used, and a null item or empty URI
     * gives an empty description; the result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String descr = "";
        if (item != null) {
            descr = item.getTitle();
            if (descr != null && descr.length() > 0) {
                String album = item.getAlbum();
                String albumArtist = item.getYear();
                String artist = item.getArtist();
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                if (haveAlbum || haveAlbumArtist || haveArtist) {
                    String details = descr + " (";
                    if (haveAlbum) {
                        details += album;
                        if (haveAlbumArtist) {
                            details += ", " + albumArtist;
                        }
                        if (haveArtist) {
                            details += ", " + artist;
                        }
                    }
                    else if (haveAlbumArtist) {
                        details += albumArtist;
                        if (haveArtist) {
                            details += ", " + artist;
                        }
                    }
                    else if (haveArtist) {
                        details += artist;
                    }
                    details += ")";
                    descr = details;
                }
                if (item.isShoutcast()) {
                    if (descr.length() > 0) {
                        descr += " ";
                    }
                    descr += item.getUri();
                }
            }
            else {
                String fileName = item.getUri();
                if (fileName != null && fileName.length() > 0) {
                    descr = item.getUri();
                }
                else {
                    descr = "";
                }
            }                
        }
        return getString(R.string.listening_to, descr);
    }

    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones only, the device has telephony; the first
     * failed check shows a toast. Otherwise SetRingtoneService is started with the item, the
     * playlist id and the type, and its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist
                            .getItem(position);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) { // this is a live stream                 
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        		ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                         Toast toast = Toast.makeText(this,
                                 R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                         toast.show();                 
                    }
                    else {
                        Intent intent = new Intent(this,
                                 SetRingtoneService.class);
                        intent.putExtra(
                                 "quadafen.music.classic.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                 "quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER",
                                 playlist.getId());
                        intent.putExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);                    
                     }
                }
                else {
                    Toast toast = Toast.makeText(this,
                                 R.string.error_could_not_get_selected_item,
                                 Toast.LENGTH_LONG);
                     toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this,
                         R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(this, getString(
                     R.string.unable_to_set_no_external_storage,
                     ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
             toast.show();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);        
    }

    
    @Override
    public void onBackPressed() {
        // LifecycleHelper is notified before the activity finishes.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    } // onBackPressed()

    
    /**
     * Player controls are forwarded to AudioService as startService intents built from the action
     * strings the bound service returns; without a bound service the play, pause and stop clicks
     * do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist and saves its state before the play
                    // intent, which names the list's current index (0 with no playlist).
                    audioService.setPlaylist(playlist);
                    audioService.saveState();
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("quadafen.music.classic.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService
                            .getPauseAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }                
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService
                            .getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }                
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist the skip goes to the service;
                // otherwise only the playlist's own cursor moves and the adapter redraws the
                // highlight.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService
                            .getPreviousAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist
                                .previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                         Toast toast = Toast.makeText(this,
                                 R.string.error_no_playlist,
                                 Toast.LENGTH_LONG);
                         toast.show();
                     }
                }                
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) { 
                    Intent intent = new Intent(audioService
                            .getNextAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(TrackAdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                         Toast toast = Toast.makeText(this,
                                 R.string.error_no_playlist,
                                 Toast.LENGTH_LONG);
                         toast.show();
                     }
                }                
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Toggle shuffle on/off
                if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Cycle through the repeat modes
                RepeatMode mode = getRepeatMode();
                // The cycle is OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break; 
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }                
            }
        }
    } // onClick()


    /**
     * The menu item id carries the row position given in onCreateContextMenu, and adding
     * listOffset turns it into a playlist index; the group id picks the action. A matched group
     * consumes the event even when its feature switch is off, while an unknown group, or an item
     * id of -1, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean consumed = false;
                
        int index = item.getItemId();
        if (index != -1) {

            // Handle context menu item selection
            index += listOffset;
            switch (item.getGroupId()) {
            case 1: // set ringtone            
                if (ringtoneEnabled) {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // set notification
                if (notificationEnabled) {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // set alarm
                if (alarmEnabled) {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);                
                 }
                break;

            case 4: // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String descr = describeItem(audioItem);                    
                            // Falls back to naming the app when the description is empty.
                            if (descr.length() == 0) {
                                descr = getString(
                                        R.string.listening_to,
                                        ShareHelper.getAppName(this, themeId));
                            }                    
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, descr);                    
                        }
                        else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                                
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
                
            case 6: // Show item info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.getType().isLiveStream();
                        // onPrepareDialog of the progress dialog reads pendingItem and starts the
                        // matching info task.
                        pendingItem = audioItem;
                        showDialog(GETTING_ITEM_INFO_TRACK_INDEX_DIALOG);
                    }
                }
                break;
                
            case 11: // Start downloading, play when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.getType().isLiveStream()) { // we can download it
                            // A bound cache service downloads directly; otherwise an intent starts
                            // AudioCacheService with the URI. The last download argument and the
                            // AUTOPLAY extra are true here and false in group 12.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "quadafen.music.classic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quadafen.music.classic.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("quadafen.music.classic.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                    
            case 12: // Start downloading (do not autoplay on download completion)
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.getType().isLiveStream()) { // we can download it
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "quadafen.music.classic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quadafen.music.classic.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("quadafen.music.classic.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                
            case 13: // Cancel downloading
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
                
            case 14: // Play track
                playTrack(index);
                break;
                
            case 15: // Play track
                playTrack(index);
                break;
                
            case 16: // Pause playback of current track
                if (audioService != null && playlist != null) {
                    // Acts only when the target row is the service's current track in this
                    // playlist; auto-resume is turned off before the pause intent is sent.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.saveState();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService
                                    .getPauseAction(), null, this, audioService
                                    .getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                
            case 17: // Stop playing current track
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.saveState();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService
                                    .getStopAction(), null, this, audioService
                                    .getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                
            case 18: // Reset playback position of the item
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;
                    // For the current track of the playing playlist the player also seeks to 0;
                    // for any other row only the cached progress is zeroed, which needs the cache
                    // service. The adapter redraws only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.saveState();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            // Set saved progress to zero
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }

                        updateAdapter = true;
                    }
                    else if (audioCacheService != null) {
                        // Set saved progress to zero
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                
            case 19: // Delete downloaded file only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Removes only the cached copy; the playlist entry stays.
                            audioCacheService.deleteCached(audioItem.getUri());
                        }
                        else {
                            Intent intent = new Intent(
                                    "quadafen.music.classic.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quadafen.music.classic.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
                
            default:
                return super.onContextItemSelected(item);
            }
                        
            consumed = true;
        }
        else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;

    } // onContextItemSelected()


    /**
     * Each item gets the row position as its id and the action number as its group, matching
     * onContextItemSelected. Rows whose playlist index is invalid get no items, and the ringtone
     * item is added only on devices with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        // Add context menu items
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // The track info item appears only when the row has an item.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }

    } // onCreateContextMenu()

    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
        // Each dialog is built once; changing content is set in onPrepareDialog.
        case MISSING_MEDIA_DIALOG:
            dialog = AboutDialogFactory.createAboutDialog(this);
            break;            
            
        case TRACK_INFO_DIALOG:
            // The view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(
                            R.string.track_info_dialog_title).setView(
                            trackInfoView).setPositiveButton(
                            android.R.string.ok, new DialogDismissOnClick(this))
                            .setOnCancelListener(new DialogDismissOnCancel(this))
                            .create();
            break;

        case GETTING_ITEM_INFO_TRACK_INDEX_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            String message1 = getString(R.string.getting_track_info);
            progressDialog.setMessage(message1);
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog goes to TrackInfoCancelListener.
            progressDialog.setOnCancelListener(new TrackInfoCancelListener(this));
            break;

        default:
            // Pass dialog creation to superclass
            dialog = super.onCreateDialog(id);
         }
         return dialog;
         
    } // onCreateDialog()

    
    /**
     * Inflates the list menu, wires or removes the share provider, adds the default items and
     * keeps the refresh item only while refreshPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName(SHARE_HISTORY_FILE_NAME);
                    // The share intent reflects the track at menu creation time.
                    provider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            // Remove share item
            menu.removeItem(R.id.share);
        }
        
        // Add default options
        menuInflater.inflate(R.menu.default_options_menu, menu);

        // Update refresh button for active thread processing        
        if (refreshPending) {
            // A spinner requested before the menu existed is applied now that the refresh item is
            // found.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            // Without the item, refreshItem stays null and later spinner requests only set
            // progressPending.
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService audioReference = audioService;
        // Cancels a running info fetch, then clears pendingItem and the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        if (backgroundImage != null) {
            // Drops both drawables of the background image.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    } // onDestroy()


    @Override
    protected void onListItemClick(ListView parent, View view, int position,
            long id) {
        
        // Inform service to prepare to play the list item
        int index = position + listOffset;
        // Negative playlist indexes, possible with a negative listOffset, are not played.
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(parent, view, position, id);

    } // onListItemClick()


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService
                        .getStopAction(), null, this, audioService
                        .getClass());
                startService(intent);
            }
            consumed = true;
        }
        else if (id == R.id.refresh) {
            // The scroll position is stored first so refreshList can restore it after the
            // expansion.
            savePosition();
            expandPlaylist();
            consumed = true;
        }
        else if (id == R.id.share) {
            Intent sendIntent = createShareIntent();
            startActivity(sendIntent);
            consumed = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            // Shuffle items leave consumed false, so they also reach ShareHelper.handleMenuItem
            // and the superclass.
            setShuffleMode(PlayOrder.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(PlayOrder.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off) {
            // Repeat items are consumed only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                consumed = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        }
        else if (id == R.id.goto_current_track) {
            if (playlist != null) {
                // The list scrolls to the current track; with none the no_current_track toast is shown.
                AudioService service = audioService;
                if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                    // Converts the playlist index back to a list position.
                    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                    return true;
                }
            }
            Toast toast = Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG);
            toast.show();
            consumed = true;
        }

        if (consumed) {
            return true;
        }
        
        // Items not handled above go to ShareHelper first, then to the superclass.
        if (ShareHelper.handleMenuItem(this, item)) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }

    } // onOptionsItemSelected()


    /**
     * Stores the list scroll position and the playlist's player state and current index in
     * preferences before the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();

        // Save item offsets
        savePosition();
        configChanging = false;

    } // onPause()


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case TRACK_INFO_DIALOG:
            // Each metadata row (heading, divider line, text) is shown only when its value is
            // non-empty; an empty title shows track_has_no_title instead.
            if (showingTrackInfo && trackInfoView != null) {
                // Update track info dialog
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
            
                View artistLabel = (View) trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = (View) trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                View albumLabel = (View) trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = (View) trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null)
                        albumLabel.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumLabel != null)
                        albumLabel.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }
                
                View yearLabel = (View) trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = (View) trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null)
                        yearLabel.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearLabel != null)
                        yearLabel.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }
                View shoutcastLabel = (View) trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View) trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null)
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastLabel != null)
                        shoutcastLabel.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
               
                View descriptionLabel = (View) trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = (View) trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null)
                        descriptionLabel.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Since the dialog was already created, post the
                        // scroll update so it runs after layout
                        ScrollView sv = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new ScrollToPositionRunnable2(this, sv));
                        }
                    }
                }
                else {
                    if (descriptionLabel != null)
                        descriptionLabel.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
            break;

        case GETTING_ITEM_INFO_TRACK_INDEX_DIALOG:
            if (pendingItem != null) {
                AudioItem audioItem = pendingItem;
                // Live streams get metadata through CacheTrackInfoTask; other items go to
                // AssetInfoTask when bundled as assets and to FileInfoTask otherwise.
                if (audioItem.getType().isLiveStream()) {
                    MetadataDialogCallback callback = new MetadataDialogCallback(this, audioItem);  
                    infoTask = new CacheTrackInfoTask(callback);
                    ((CacheTrackInfoTask) infoTask).execute(audioItem.getUri());
                }
                else {
                    TrackInfoResultHandler callback = new TrackInfoResultHandler(this, audioItem);
                    if (audioItem.isAsset()) {
                        infoTask = new AssetInfoTask(callback);
                        try {
                            String sourcePath = audioItem.getUri();
                            String folderPath = (playlist != null) ? playlist.getId() : null;
                            // Assets sit under a folder named by the playlist id: URI "a.mp3"
                            // opens "Audio66846/playlist_483263_499528_66846/a.mp3".
                            if (folderPath != null && !"".equals(folderPath)) {
                                sourcePath = folderPath + "/" + sourcePath;
                            }                    
                            ((AssetInfoTask) infoTask).execute(getAssets().openFd(sourcePath));
                        } catch (IOException e) {
                            // When the asset cannot be opened the task and pending item are
                            // cleared and TrackInfoDialogShower is posted to the handler, leaving
                            // the method early.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoDialogShower(this, audioItem));
                                return;
                            }
                        }
                    }
                    else {
                        infoTask = new FileInfoTask(callback);
                        ((FileInfoTask) infoTask).execute(audioItem.getUri());                        
                    }
                }
            }
            else {
                // A missing pendingItem posts TrackInfoErrorToast instead of starting a task.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToast(this));                   
                }
            }
            break;
        }

    }
         

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes before each
     * display; an unmatched repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem setShuffleItem = menu.findItem(R.id.shuffle_mode);
        if (setShuffleItem != null) {
            SubMenu shuffleSub = setShuffleItem.getSubMenu();
            if (shuffleSub != null) {
                MenuItem mode = shuffleSub
                        .findItem(getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);                
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        
        MenuItem setRepeatItem = menu.findItem(R.id.repeat_mode);
        if (setRepeatItem != null) {
            SubMenu repeatSub = setRepeatItem.getSubMenu();
            if (repeatSub != null) {
                RepeatMode repeat = getRepeatMode();
                int modeID;
                switch (repeat) {
                case OFF: modeID = R.id.repeat_mode_off; break;
                case ALL_TRACKS: modeID = R.id.repeat_mode_all; break;
                case ONE_TRACK: modeID = R.id.repeat_mode_single; break;
                default: modeID = R.id.repeat_mode_off; break;
                }
                MenuItem mode = repeatSub.findItem(modeID);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);

    } // onPrepareOptionsMenu()


    /**
     * Only expandable playlists are refreshed: an EXPANDED status starts another expansion, a
     * SAVED status loads the file accepting an age up to 86400000 ms, and other statuses leave the
     * playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            // First check playlist state
            LifecycleHelper.onRestart();
            PlaylistStatus status1 = Audio66846_PlaylistManager.getStatus(this);
            if (status1 == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status1 == PlaylistStatus.SAVED) { // playlist already saved
                loadPlaylist(86400000L);
            }
        }
    } // onRestart()


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        
        // Held until onResume, where it is applied to the ListView.
        listState = state.getParcelable(LIST_STATE);

    } // onRestoreInstanceState()


    @Override
    protected void onResume() {
        super.onResume();
        
        if (listState != null) {
            // Applied once and cleared so a later resume does not reapply it.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }        
        LifecycleHelper.onResume(this);

    } // onResume()


    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        
        // Kept in the field too, so the next onResume reapplies this state if the activity is not
        // recreated.
        listState = getListView().onSaveInstanceState();
        state.putParcelable(LIST_STATE, listState);
        
        // Save properties applicable to all orientations
        if (pendingItem != null) {
            state.putParcelable(GETTING_TRACK_INFO_STATE, pendingItem);
        }
        
        // Get scroll position
        state.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
        // The scroll offset is written only while the info dialog is showing; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                state.putInt(TRACK_INFO_SCROLLY_STATE, trackInfoScrollY);
            }
        }

        // Save general dialog properties
        state.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);
        
        // Save activity properties applicable to all orientations
        state.putBoolean(START_PROGRESS_PENDING_STATE, progressPending);
        state.putBoolean(REFRESH_PENDING_STATE, refreshPending);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE, expandable);
        
        // Save status bar details
        state.putString(STATUS_TEXT_STATE, statusText);

     }


    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ShareHelper.updateActionBar(getSupportActionBar(),
                themeId);
        
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Binds both services once per start; bindRequested blocks repeats until onStop unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("quadafen.music.classic.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE",
                    0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when the field is null; onStop unregisters
        // and nulls it, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "quadafen.music.classic.broadcast.STATE_CHANGED");
            intentFilter.addAction("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quadafen.music.classic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quadafen.music.classic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quadafen.music.classic.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio66846$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "quadafen.music.classic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quadafen.music.classic.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio66846$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "quadafen.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quadafen.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quadafen.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quadafen.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quadafen.music.classic.Audio66846.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio66846$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        
        // Brings seek bar, times and buttons in line with the service; before the service connects
        // this only disables the seek bar.
        updateSeekBar();

    } // onStart()


    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (expandable && !Audio66846_PlaylistManager.isSavingOrExpanding(this)) {
            // Save playlist
            savePlaylist();            
        }
        
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // bindRequested is cleared together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null; // allow refresh of the title
        seekBar = null; // allow refresh
        
        // Removes the spinner and clears progressPending.
        hideRefreshProgress();
        
        LifecycleHelper.onStop(this);

    } // onStop()


    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    
    /**
     * Reads the mode saved under REPEAT_MODE in the shared preferences file, defaulting to OFF
     * when nothing is saved; valueOf throws if the stored name is not a RepeatMode constant. The
     * playlist, service and OFF fallbacks apply only if getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "quadafen.music.classic.AudioActivity", 0);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
         }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF; // default value
            }
        }
        return (mode);
    }

    
    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the playlist and service as
     * fallbacks when no preferences object is returned.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "quadafen.music.classic.AudioActivity", 0);
        if (prefs != null) {
            mode = PlayOrder.valueOf(prefs.getString(
                    "PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
         }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                mode = audioService.getPlayOrder();
            }
            else {
                mode = PlayOrder.SEQUENTIAL; // default value
            }
        }
        return (mode);
        
    }

    
    /**
     * Registers a playlist built with no setTracks call, carrying the playlist id and current
     * modes, as the manager's current playlist, then asks the manager to fill it from the four
     * resource arrays and save it to Audio66846_playlist.json. PlaylistManagerReceiver hides the
     * spinner shown here on an expanded broadcast or an ERROR_EXPANDING error.
     */
    final void expandPlaylist() {
        Intent playlistIntent = new Intent("quadafen.music.classic.Audio66846.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio66846_PlaylistManager.class);
        
        Playlist newPlaylist = new PlaylistExpander(this)
        .setId("Audio66846/playlist_483263_499528_66846").setSource(PlaylistSource.AUTOMATIC).setPlayOrder(getShuffleMode())
          .setRepeatMode(getRepeatMode()).setOwner(this.getClass().getName()).build();
        if (newPlaylist != null) {
            Audio66846_PlaylistManager.setCurrentPlaylist(newPlaylist);
            playlistIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio66846_track_files);
            playlistIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio66846_track_titles);
            playlistIntent
                    .putExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio66846_track_descriptions);
            playlistIntent
                    .putExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio66846_track_types);
            playlistIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME",
                            "Audio66846_playlist.json");
            playlistIntent
                    .putExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            true);
                
            startService(playlistIntent);
            showRefreshProgress();
        }
        else { // the new playlist can't be created for some reason
             Toast toast = Toast.makeText(this,
                     R.string.unable_to_expand_playlist,
                     Toast.LENGTH_LONG);
             toast.show();
            refreshList(getListView());
        }
        
    }

    
    /**
     * Asks the manager to read Audio66846_playlist.json, passing the accepted age in milliseconds;
     * PlaylistManagerReceiver handles the loaded or not-loaded reply.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent playlistIntent = new Intent("quadafen.music.classic.Audio66846.PlaylistManager.action.LOAD", null,
                this, Audio66846_PlaylistManager.class);
        playlistIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME",
                "Audio66846_playlist.json");
        playlistIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistIntent);
    }

    
    /**
     * Installs a PlaylistAdapter on first use and swaps its playlist afterwards, then restores the
     * scroll position that savePosition stored.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void refreshList(ListView lv) {
        if (lv != null) {
            ListAdapter listAdapter = getListAdapter();
            if (listAdapter == null) {
                setListAdapter(new PlaylistAdapter(this,
                        playlist, R.layout.audio_list_row_audio66846));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) listAdapter;
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // Restore scroll position
            int index = 0;
            int top = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                index = prefs.getInt(LIST_INDEX_STATE, 0);
                top = prefs.getInt(LIST_TOP_STATE, 0);
                ListView listView = getListView();
                // Example: first visible row 5 with its top 20 px above the list edge was saved as
                // index 5, top -20, and is restored the same way.
                listView.setSelectionFromTop(index, top);
            }
            
            // Could not sync audio service with playlist until list ready
            if (syncPending && playlist != null && audioService != null) {
                boolean isRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts track 0 only when the service is idle, or stopped while holding another
                // playlist; a service stopped on this playlist keeps its state.
                if (audioService.isIdle()
                        || (audioService.isStopped() && !isRunning)) {
                    // Start this playlist from the first track
                    playTrack(0);
                }
                // Cleared whenever this check runs, whether or not playback started.
                syncPending = false;
            }
        }
    }


    /** Hands the given playlist to the audio service, keeping its current track. */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the activity's and is not the same list
                // as newPlaylist, the method returns without touching the service.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it points at the item the service is
                    // playing; otherwise that item is searched in newPlaylist by item, then by
                    // URI, giving -1 when not found.
                    if (trackIndex == -1 || !AudioItem.isSameItem(audioServicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Find current track index in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // Match by URI if the item does not match
                                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's player state into the new playlist.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Also reached when the service has no playlist yet; newPlaylist is then handed over
            // as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.saveState();
        }
    }


    /** Whether a cached copy of the given URI exists. */
    boolean isCached(String uri) {
        // False without a bound cache service or with a null or empty URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFinalPath(uri)).exists();
    }


    /** Brings the cache state of each track in line with the cache files and the player. */
    final void refreshCacheStates() {
        // Each call replaces loadTask, so onStop cancels only the latest task.
        loadTask = new CacheRefreshTaskAlt(this);
        loadTask.execute();
    }


    /**
     * True when the service holds a playlist that isSamePlaylist reports as this one, whatever the
     * play state.
     */
    final boolean isPlaylistPlaying() {
        boolean isPlaylistPlaying = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return (isPlaylistPlaying);
    }

    
    /**
     * Sets the playlist's current index, then asks the service to play that index. The item is
     * read from the list adapter at the same position, so the adapter must already be installed; a
     * null item or missing service sends nothing though the index has moved.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item
                = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            // Ask the service to prepare playback of the specified track
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.saveState();
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService
                        .getPlayAction(), null, this, audioService
                        .getClass());
                intent.putExtra("quadafen.music.classic.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null; // allow refresh of the title
                // If the service is not bound, the play intent is also used to bind; otherwise the
                // seek bar is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
        
    }


    /**
     * Looks the seek bar up on each call. It is enabled only while the service plays this
     * playlist; then max and progress come from the service's duration and position, -1 values
     * show 0:00, and progressUpdater is posted one second ahead while playing. A new seek listener
     * and the play/pause state are set every time.
     */
    final void updateSeekBar() {

        // Reinitialize seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Check if seek bar ready
        if (seekBar != null) {
            boolean playerStarted = (audioService != null
                    && isPlaylistPlaying());
            if (playerStarted) {

                // Seekbar set
                seekBar.setEnabled(true);

                // Check if got info from player
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update track title
                    if (trackTitleView == null) {
                        // The title is rewritten only when the title view reference was reset, as
                        // after onStop or playTrack.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update current time
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Update total time
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Refresh in a second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // No update from service yet
                    seekBar.setProgress(0);
                }

                // Set callback to enable seeking audio playback         
                seekBar.setOnSeekBarChangeListener(new LegacySeekBarListener(this));

                // Set play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                // Disable seekbar until ready
                seekBar.setEnabled(false);
            }
        }
    } // updateSeekBar()

    
    /**
     * The playlist reaches the manager through its static current-playlist slot before the SAVE
     * request, which names only the file.
     */
    final void savePlaylist() {
        Intent playlistIntent = new Intent("quadafen.music.classic.Audio66846.PlaylistManager.action.SAVE", null,
        this, Audio66846_PlaylistManager.class);
        playlistIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66846_playlist.json");
        Audio66846_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }
    
    
    /**
     * Records the first visible row and its top pixel offset, plus the playlist's player state and
     * current index; refreshList reads the row and offset back.
     */
    private void savePosition() {
        
        // Save current scroll position
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        // An empty list gives top 0.
        int top = view == null ? 0 : (view.getTop());
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt(LIST_INDEX_STATE, index);
                edit.putInt(LIST_TOP_STATE, top);
                if (playlist != null) {
                    edit.putString(PLAYER_STATE, playlist
                            .getPlayerState().name());
                    edit.putInt(CURRENT_TRACK_STATE, playlist
                            .getCurrentIndex());       
                }
                edit.commit();
            }
        }
    }

    
    /**
     * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE); 
        return telephonyManager == null
                                || telephonyManager.getPhoneType()
                                != TelephonyManager.PHONE_TYPE_NONE;
    }

    
    /**
     * Prefers the service's now-playing text, ignored when it equals no_track, adding the stream
     * URI for shoutcast items; without a service track it describes the playlist's current item;
     * an empty result becomes the listening_to text with the app name.
     */
    private Intent createShareIntent() {
        String descr = "";
        if (audioService != null && audioService.hasTrack()) {
            String track = audioService.getNowPlayingText();
            if (track != null && track.length() > 0
                    && !track.equals(getString(R.string.no_track))) {
                descr = getString(R.string.listening_to, track);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isShoutcast()) {
                if (descr.length() > 0) {
                    descr += " ";
                }
                descr += audioItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            descr = describeItem(playlist.getCurrentItem());
        }
        
        if (descr.length() == 0) {
            descr = getString(
                    R.string.listening_to,
                    ShareHelper.getAppName(Audio66846.this, themeId));
        }                    
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, descr); 
        
        return intent;
    }


    /**
     * statusText is updated even when the title view cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    final void setTrackTitle(String title) {

        this.statusText = title;
                
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    
    /**
     * Maps the three RingtoneManager types used here to labels; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    
    /**
     * The time view is looked up once and then reused.
     */
    private void setTotalTime(String totalTime) {
        
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    
    /** Show pause when this playlist is playing, play when it is not. */
    void updatePlayPauseButtons(boolean playing) {
        
        // A playing flag for another playlist counts as not playing; when both buttons exist
        // exactly one is visible.
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
        
    }
    
    
    /**
     * Also clears any parked spinner request, so a later onCreateOptionsMenu will not show it.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    
    /**
     * Without a refresh item yet, the request is parked in progressPending for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending  = true;
        }
    }


    void setCurrentTime(String currentTime) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(currentTime);
        }
    }


    /**
     * Applies the mode to the service and the playlist, updates the indicator, stores the name
     * under REPEAT_MODE for getRepeatMode and shows the message; menu paths pass null and show no
     * toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        
        // Set indicator in service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }    
             
        // Set indicator in playlist
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Set indicator
        updateRepeatIndicator(mode);

        // Store repeat mode in shared settings
         SharedPreferences prefs = getSharedPreferences(
                 "quadafen.music.classic.AudioActivity",
                 0);
         if (prefs != null) {
             SharedPreferences.Editor editor = prefs.edit();
             if (editor != null) {
                 editor
                         .putString("REPEAT_MODE", mode
                                 .name());
                 editor.commit();
             }
         }
         
        // Show toast
        showToast(message);
      }


    /**
     * Unknown modes show the off icon.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
            case OFF:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break; 
            case ONE_TRACK:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    
    /**
     * Switching to SHUFFLE reshuffles the activity's playlist. The service's playlist gets the
     * same order mode but is reshuffled only when there is no activity playlist or hasSameOrder
     * reports a different order. The mode is stored under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(PlayOrder mode, String message) {
        
        // Shuffle playlist if enabling shuffle
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        // Set service indicator
        Playlist audioServicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        
        // Set indicator
        updateShuffleIndicator(mode);

        // Store shuffle mode in shared settings
        SharedPreferences prefs = getSharedPreferences(
                "quadafen.music.classic.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor
                        .putString("PLAYLIST_MODE",
                                mode.name());
                editor.commit();
            }
        }

       // Show toast
        showToast(message);
     }


    void updateShuffleIndicator(PlayOrder mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (mode) {
            case SEQUENTIAL:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break; 
            case SHUFFLE:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }
    }


    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }        
    }

}
