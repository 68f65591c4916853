/*
 * Shows one fixed audio playlist as a list with transport buttons, a SeekBar and shuffle and
 * repeat indicators. Playback runs in AudioService, which this activity drives with start intents
 * while reading its state through a binding. In onCreate the playlist is either built at once from
 * resource arrays or, when expandable, requested from Audio66847_PlaylistManager, whose broadcasts
 * hand the result back through the playlist receiver. onStart binds the audio and cache services
 * and registers three receivers, and onStop saves the playlist, unbinds and unregisters. Shuffle
 * and repeat modes are stored in shared preferences and pushed into both this activity's Playlist
 * and the service's.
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
import android.content.res.AssetFileDescriptor;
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

public class Audio66847 extends SherlockListActivity implements View.OnClickListener
{
    static boolean defaultEnabled = true;
    /**
     * Shared by all instances; onCreate uses it only to decide whether the action bar shows
     * home-as-up.
     */
    private static HomeAsUpPolicy themeProvider = new HomeAsUpPolicy();

    // Track info state, saved in onSaveInstanceState().
    boolean showingTrackInfo;
    /**
     * Item whose metadata dialog 3 is loading. It is saved as GettingTrackInfo so a recreated
     * activity knows a lookup was under way, and it is cleared in onDestroy or when an asset
     * cannot be opened.
     */
    AudioItem pendingItem;
    /**
     * The track info fields feed dialog 2; a null or empty field hides its heading, separator line
     * and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description in dialog 2. It is captured in onSaveInstanceState and
     * reapplied by ScrollToPositionTask.
     */
    int trackInfoScrollY;

    // Other state saved in onSaveInstanceState().
    private Parcelable listState;
    /**
     * True when showProgress ran before the refresh menu item existed; onCreateOptionsMenu then
     * calls showProgress again once refreshItem is found.
     */
    private boolean progressVisible;
    /**
     * Decides whether the options menu keeps the refresh item; onCreate sets it only for an
     * expandable playlist.
     */
    private boolean needsRefresh;
    /**
     * True when the track resources must be expanded by Audio66847_PlaylistManager instead of
     * being built in place. It decides the load path in onCreate, the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Last title passed to setTrackTitle. The audio receiver compares it with the no_track string
     * to decide whether a stopped player blanks the title.
     */
    String statusText;

    // Set while the activity is being recreated for a configuration change.
    private boolean configRetained;

    // Views.
    private ImageView backgroundImage;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog; it stays
     * null until that dialog has been created.
     */
    private View trackInfoView;

    // UI widgets that need to be accessed in code.
    private ImageButton playButton;
    private ImageButton pauseButton;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Looked up again on every updateSeekBar and set to null in onStop, so the receivers
     * null-check it before each use.
     */
    SeekBar seekBar;
    /**
     * Action-bar refresh item that hosts the indeterminate progress view. It is null before the
     * menu is built and whenever needsRefresh is false.
     */
    private MenuItem refreshItem;

    // Offset added to list positions to get playlist indexes.
    private int listOffset;

    // Theme.
    int themeStyle = -1;

    // Music service.
    AudioService audioService;
    /**
     * Checked together with bindPending so that onStart and playTrack bind at most once. onStop
     * unbinds both connections only when it is true, then clears both flags.
     */
    boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart that runs before the connection
     * completes does not bind again.
     */
    private boolean bindPending = false;
    boolean serviceConnected;
    /**
     * Connection to AudioService; it is passed to bindService in onStart and playTrack and
     * released in onStop.
     */
    private ServiceConnection playerConnection = new PlayerServiceConnectionV2(this);

    // Audio caching service.
    AudioCacheService cacheService;
    /**
     * Connection to AudioCacheService; it is bound and unbound together with playerConnection.
     */
    private ServiceConnection secondaryConnection = new CacheServiceConnection4(this);

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamMode playerType = StreamMode.STREAM;

    // Blinks the current time while playback is paused.
    ProgressHandler progressUpdater = new ProgressHandler(new ProgressBlinkTask(this));

    // Posted to refresh the SeekBar while playing.
    Runnable progressRunnable = new ProgressRunnableV2(this);

    // Reused so that no more than one status message is displayed.
    private Toast toast = null;

    // Enabled context menu and share options.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * shareMenuEnabled keeps or removes the action-bar share item. The four flags above gate both
     * adding the context menu entries and acting on them.
     */
    private boolean shareMenuEnabled = true;

    boolean loadingFlag = false;

    /**
     * Main-thread handler that onPrepareDialog uses to post the item-info and info-error tasks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate; it is -1 until then.
     */
    private int lastRotation = -1;

    // Receivers.
    private Audio66847$AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets it to null, so no receiver is
     * registered twice.
     */
    private Audio66847$SetRingtoneReceiver ringtoneReceiver;
    private Audio66847$PlaylistManagerReceiver playlistReceiver;

    // Background tasks.
    private CacheSyncTask loadTask;
    /**
     * Running metadata task for dialog 3; onDestroy cancels it.
     */
    TrackInfoTask infoTask;
    Audio66847_PlaylistManager pendingLoad;

    // Set when the list should be synced with the audio service.
    boolean needsSync;

    // The playlist.
    Playlist playlist;

    /**
     * Name of the shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. The list
     * position goes to the activity's own getPreferences file instead.
     */
    private static final String PLAYLIST_MODE_KEY = "quadafen.music.classic.AudioActivity";

    /**
     * Builds the listening_to sentence for one item from its title, then a bracketed list of
     * album, artist and year, then the URI for a SHOUTcast item. Example: title "Song", album "A",
     * no artist and year "1999" give "Song (A, 1999)".
     */
    private String describeItem(AudioItem item)
    {
    	String itemDescription = "";
        if(item != null)
        {
            itemDescription = item.getTitle();
            if(itemDescription == null || itemDescription.length() <= 0)
            {
                // Without a title the description is the URI alone; album, artist, year and the
                // SHOUTcast suffix are all skipped, and with no URI either the description is
                // empty.
                itemDescription = item.getUri();
                if(itemDescription == null || itemDescription.length() <= 0)
                {
                    itemDescription = "";
                }
                else
                {
                    itemDescription = item.getUri();
                }
            }
            else
            {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;

                if(year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;

                // Commas appear only between the parts that are present: album and year alone give
                // "(A, 1999)", and artist alone gives "(B)".
                if(hasAlbum || hasArtist || hasYear)
                {
                    itemDescription = itemDescription + " (";
                    if(hasAlbum)
                    {
                        itemDescription = itemDescription + album;

                        // Append artist and year.
                        if(hasArtist)
                        {
                            itemDescription = itemDescription + ", " + artist;
                        }
                        if(hasYear)
                        {
                            itemDescription = itemDescription + ", " + year;
                        }
                    }
                    else
                    if(hasArtist)
                    {
                        itemDescription = itemDescription + artist;

                        // Append year.
                        if(hasYear)
                        {
                            itemDescription = itemDescription + ", " + year;
                        }
                    }
                    else
                    if(hasYear)
                    {
                        itemDescription = itemDescription + year;
                    }
                    
                    itemDescription = itemDescription + ")";
                }

                // A SHOUTcast item gets its URI appended after a space, even when metadata was
                // already added.
                if(item.isShoutcast())
                {
                    if(itemDescription.length() > 0)
                        itemDescription = itemDescription + " ";
                    
                    itemDescription = itemDescription + item.getUri();
                }
            }
        }
        
        // The description is formatted into the listening_to resource string, including the empty
        // description for a null item.
        return getString(R.string.listening_to, itemDescription);
    }  

    /**
     * Validates the chosen row and hands the item to SetRingtoneService; any failure is shown as a
     * long toast instead. The checks run in this order: external storage mounted, playlist
     * present, index valid, item not a live stream, and, for TYPE_RINGTONE only, a phone radio
     * present. SetRingtoneReceiver is registered for the service's RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setAsRingtone(int selection, int ringtoneType)
    {
        // getExternalStorageState returns "mounted" (MEDIA_MOUNTED) only when the storage is both
        // readable and writable.
        if("mounted".equals(Environment.getExternalStorageState()))
        {
        	if(playlist != null)
        	{
        		// Get the selected item in the list.
        		AudioItem item = null;
        		if(playlist.isValidIndex(selection))
        			item = playlist.getItem(selection);
        		
        		if(item != null)
        		{
        		    if(item.getType().isLiveStream())
        		    {
        		        // getRingtoneTypeName throws IllegalArgumentException for any type other
        		        // than the three RingtoneManager ones, so callers must pass one of those.
        		        String error = getString(R.string.unable_to_set_live_stream, 
        		                getRingtoneTypeName(ringtoneType));
        		        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        		    }
        		    else
        		    if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        		    {
        		        // Devices without telephony can still set notification and alarm sounds;
        		        // only the ringtone type is refused.
        		        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        		    }		            
        		    else
        		    {   
    	        		// Pass SetRingtoneService the item, the folder and the ringtone type.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist id is passed as the folder; onPrepareDialog also uses it as
                        // the asset folder when it builds asset paths.
                        i.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
                        i.putExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
        		    }
                }
        		else
        		{
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        	}
        	else
        	{
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        }
        else
        {
        	// Notify the user that external storage is needed first.
        	String error = getString(R.string.unable_to_set_no_external_storage, 
        		    getRingtoneTypeName(ringtoneType));
        	Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks Audio66847_PlaylistManager to load the saved playlist file, with maxAge sent as
     * MAX_AGE_MILLISECS. Callers pass 86400000 (24 hours), or 0 while track info is shown. The
     * resulting PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts reach the playlist receiver,
     * which falls back to expandPlaylist on NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        // Create an Intent to launch the service.
        Intent serviceIntent = new Intent("quadafen.music.classic.Audio66847.PlaylistManager.action.LOAD", 
                null, this, Audio66847_PlaylistManager.class);
        serviceIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66847_playlist.json");
        serviceIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Binds the current playlist to the list. It creates the PlaylistAdapter on first use and
     * afterwards only swaps the adapter's playlist, then scrolls to the position that
     * saveListPosition stored. When needsSync is set and the service is bound, it may start track
     * 0. A null listView skips everything, the sync included.
     */
    void refreshList(ListView listView)
    {
        if(listView != null)
        {
            if(getListAdapter() == null)
            {
                PlaylistAdapter listAdapter = new PlaylistAdapter(
                        this, playlist, R.layout.audio_list_row_audio66847);
                setListAdapter(listAdapter);
            }
            else
            {
                PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
                if(listAdapter != null)
                {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // Restore the list position.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if(settings != null)
            {
                // Both values default to 0, so with no stored position the list scrolls to the
                // top.
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            
            // Sync with the audio service if necessary.
            if(needsSync && playlist != null && audioService != null)
            {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, this reads "nothing played yet, or (stopped on
                // some other playlist)". Track 0 then starts, and needsSync is cleared so this
                // runs only once.
                if(audioService.isIdle() || audioService.isStopped() && !isServicePlaylist)
                    playTrack(0);
                
                needsSync = false;
            }
        }
    }

    // 
    // Display methods.

    void updateShuffleIndicator(PlayOrder shuffleMode)
    {
        // Set the shuffle mode indicator.
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(indicatorView != null)
        {
            // Any value other than SHUFFLE shows the off drawable; a null mode would throw
            // NullPointerException in the switch.
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                    
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    
    /**
     * Applies a play order to both this activity's playlist and the service's playlist, updates
     * the indicator, stores the order as PLAYLIST_MODE and toasts statusText if it is non-empty.
     * SHUFFLE always reshuffles the local playlist. The service playlist is reshuffled only when
     * hasSameOrder says it differs from the local one, so a service that already holds the same
     * order keeps it.
     */
    private void setShuffleMode(PlayOrder newShuffleMode, String statusText)
    {
    	// Change state in the Playlist object.
        if(playlist != null)
        {
            playlist.setPlayOrder(newShuffleMode);
            if(newShuffleMode == PlayOrder.SHUFFLE)
                playlist.shuffle();
        }
        
        // Change state in the AudioService object.
        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.setPlayOrder(newShuffleMode);
            if(newShuffleMode == PlayOrder.SHUFFLE)
            {
                boolean reshuffle = true;
                // Don't reshuffle if the service playlist already has this playlist's order.
                if(playlist != null)
                    if(servicePlaylist.hasSameOrder(playlist))
                        reshuffle = false;
                
                if(reshuffle)
                    servicePlaylist.shuffle();
            }
        }

        // Set the shuffle mode indicator.
        updateShuffleIndicator(newShuffleMode);
        
        // Store the playlist mode in the shared preferences.
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MODE_KEY, MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if(settingsEditor != null)
            {
                settingsEditor.putString("PLAYLIST_MODE", newShuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value; its boolean result is not checked.
                settingsEditor.commit();
            }
        }
        
        if(statusText != null && statusText.length() > 0)
            showToast(statusText);
    }

    /**
     * Maps each repeat mode to its off, one or all drawable; any other value shows off.
     */
    void updateRepeatIndicator(RepeatMode repeatMode)
    {
        // Update the repeat mode indicator.
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicatorView != null)
        {
            // A null mode throws NullPointerException in the switch.
            switch(repeatMode)
            {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;
                    
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
            
    /**
     * Sets the repeat mode on the service and on the local playlist separately, refreshes the
     * indicator and stores REPEAT_MODE so getRepeatMode returns it. Unlike setShuffleMode it calls
     * the service's own setRepeatMode instead of changing the service's playlist object.
     */
    private void setRepeatMode(RepeatMode newRepeatMode, String statusText)
    {
    	// Set the repeat mode in the AudioService.
        if(audioService != null)
            audioService.setRepeatMode(newRepeatMode);

    	// Set the repeat mode in the playlist.
        if(playlist != null)
        	playlist.setRepeatMode(newRepeatMode);

        // Update the repeat mode indicator.
        updateRepeatIndicator(newRepeatMode);

        SharedPreferences settings = getSharedPreferences(PLAYLIST_MODE_KEY, MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if(settingsEditor != null)
            {
                // Store the repeat mode in the shared preferences.
                settingsEditor.putString("REPEAT_MODE", newRepeatMode.name());
                settingsEditor.commit();
            }
        }
        
        if(statusText != null && statusText.length() > 0)
            showToast(statusText);
    }
    
    /**
     * Creates the single Toast lazily with empty text and afterwards only replaces its text, so
     * calls in quick succession update the toast already shown instead of queueing new ones. A
     * null or empty message shows nothing.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null) 
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if(toast != null) 
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows the Pause button only when the player is playing and the service holds this activity's
     * playlist; in every other case the Play button shows. Both views are looked up lazily and
     * kept in their fields.
     */
    void updatePlayPauseButtons(boolean playerIsPlaying)
    {
        if(playerIsPlaying && isPlayingThisPlaylist())
        {
            // Hide the Play button and show the Pause button.
            if(playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            
            if(playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }
            
            if(pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            
            if(pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Show the Play button and hide the Pause button.
            if(playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            
            if(playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            
            if(pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            
            if(pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns true if the given URI has a file in the audio cache.
    boolean isCached(String uri)
    {
        // True only with a bound cache service, a non-empty URI, and an existing file at the path
        // that getFinalPath returns for that URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFinalPath(uri)).exists();
    }

    // 
    // List item click / context menu handling.

    void playTrack(int selection)
    {
        // Set the current track and (re)start playing.
    	if(playlist != null)
    		playlist.setCurrentIndex(selection);
        
        // The selection is used as both the playlist index and the adapter position. The list
        // adapter must already exist, which refreshList ensures.
        AudioItem item = (AudioItem)getListAdapter().getItem(selection);
        // Without a bound service nothing plays, but the playlist's current index has already
        // moved.
        if(item != null && audioService != null)
        {
            // Send the playlist to the audio service.
            audioService.setPlaylist(playlist);
            audioService.saveState();
            audioService.setAutoResume(false);
            
            // Send the Intent to start playing.
            Intent intent = 
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quadafen.music.classic.extra.TRACK_INDEX", selection);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar set the title from
            // getNowPlayingText.
            trackTitleView = null;
            
            // When not yet bound, the same play intent is used to bind and bindPending is set;
            // when already bound, the SeekBar is refreshed at once.
            if(serviceBound == false)
            {
                // Bind to the service so we can access its state while it's running.
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service, carrying over the service's
     * current track when the service holds the same playlist in another object. Example: the
     * service plays item X at index 4 of its old list and the new list holds X at index 2, so
     * index 2 becomes current, found by item match first and URI match second. If the service
     * holds a different playlist, the method returns before setPlaylist and the service keeps its
     * own.
     */
    void applyPlaylist(Playlist newPlaylist)
    {
        // Send the playlist to the audio service.
        if(audioService != null && newPlaylist != null)
        {
            // If the service has a playlist, transfer its playback state to the
            // new Playlist object so the playlist can continue playing.
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null)
            {
                Playlist.prepare();
                // When serviceList.isEqualTo(playlist) holds, the index search is skipped and only
                // the player state is copied.
                if(!serviceList.isEqualTo(playlist))
                {
                    // Don't transfer playback state between different playlists.
                    if(!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    
                    // Find the track that is currently playing in the new Playlist object.
                    int newTrackIndex = serviceList.getCurrentIndex();
                    // The service's own index is reused only if it still points at the item the
                    // service reports as current; otherwise that item is looked up in the new
                    // playlist.
                    if(newTrackIndex == -1 || !AudioItem.isSameItem(serviceList.getItem(newTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) 
                        {
                            newTrackIndex = newPlaylist.indexOf(currentItem);
                            if(newTrackIndex == -1) 
                            {
                                // Try to match the item by its URI.
                                newTrackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else
                        {
                            newTrackIndex = -1;
                        }
                    }

                    // No match (-1) leaves the new playlist's current index unchanged.
                    if(newPlaylist.isValidIndex(newTrackIndex))
                    {   
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                // Sync the player state in the Playlist object as well.
                newPlaylist.setPlayerState(audioService.getState());
            }
            
            // Set the playlist on the playback service.
            audioService.setPlaylist(newPlaylist);
            audioService.saveState();
        }
    }
    
    private void setTotalTime(String timeText)
    {
        if(totalTimeView == null)
        	totalTimeView = (TextView)findViewById(R.id.time_total);
        
        if(totalTimeView != null)
        {
        	totalTimeView.setText(timeText);
        }
    }

    // Helper to get the name of a ringtone type.

    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName = "";
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                break;

            default:
                // Reached for any int other than the three RingtoneManager types.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
     
        return typeName;
    }

    // 
    // Various UI update methods.

    void setCurrentTime(String timeText)
    {
        if(currentTimeView == null)
        	currentTimeView = (TextView)findViewById(R.id.time_current);
        
        if(currentTimeView != null)
        {
        	currentTimeView.setText(timeText);
        }
    }
    
    /**
     * The title is kept in statusText even when the view is missing, so onSaveInstanceState saves
     * it and onCreate shows it again.
     */
    final void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    // Stops blinking the current time and shows it.
    void stopTimeBlinking()
    {
        // Does nothing until setCurrentTime has looked up currentTimeView. After the blink handler
        // stops, the time is set VISIBLE.
        if(progressUpdater != null && currentTimeView != null)
        {
            progressUpdater.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time.
    void startTimeBlinking()
    {
        if(progressUpdater != null)
            progressUpdater.start();
    }

    /**
     * Zeroes the SeekBar progress and the current time but leaves the max and the total time as
     * they are.
     */
    void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Shows the modes stored in preferences, which getShuffleMode and getRepeatMode read before
     * the playlist's own.
     */
    void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Starts the cache refresh task, which brings the tracks' cache states in line with the player
    // and the cached files and downloads the queued ones when online.
    void refreshCacheState()
    {
        // Each call replaces loadTask with a new CacheSyncTask, and only the latest one is
        // cancelled in onStop.
        loadTask = new CacheSyncTask(this);
        loadTask.execute();
    }
    
    // 
    // Playlist expansion.

    final void expandPlaylist()
    {
        // Create an Intent to launch the service.
        Intent serviceIntent = new Intent("quadafen.music.classic.Audio66847.PlaylistManager.action.EXPAND", 
                null, this.getApplicationContext(), 
                Audio66847_PlaylistManager.class);
        
        // Builds a template carrying this playlist's id, modes and owner. It is published through
        // setCurrentPlaylist before the EXPAND intent starts, and the playlist receiver later
        // reads the result back with getCurrentPlaylist.
        Playlist templatePlaylist = new PlaylistExpander(this)
                .setId("Audio66847/playlist_483263_499528_66847")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlayOrder(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(this.getClass().getName())
                .build();
        
        if(templatePlaylist != null)
        {
            Audio66847_PlaylistManager.setCurrentPlaylist(templatePlaylist);

            // Put the Intent extras that the service needs to perform the file listing and expansion.
            serviceIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66847_track_files);
            serviceIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66847_track_titles);
            serviceIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66847_track_descriptions);
            serviceIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66847_track_types);
            serviceIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66847_playlist.json");
            serviceIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(serviceIntent);
            
            // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the
            // playlist receiver, or until onStop hides it.
            showProgress();
        }
        else
        {
            // Let the user know the playlist couldn't be expanded.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            
            // Continue using the loaded playlist.
            refreshList(this.getListView());
        }
    }
    
    // 
    // Convenience methods.
    
    final RepeatMode getRepeatMode()
    {
        // Reads REPEAT_MODE with OFF as the default, so the playlist and service fallback below
        // runs only if getSharedPreferences returned null. A stored name that is not a RepeatMode
        // constant makes valueOf throw IllegalArgumentException.
        RepeatMode repeatMode = null;
        RepeatMode defaultMode = RepeatMode.OFF;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MODE_KEY, MODE_PRIVATE);
        if(settings != null)
        {
            // Use the shared preference.
            String defaultModeName = defaultMode.name();
            String repeatModeName = settings.getString("REPEAT_MODE", defaultModeName);
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        
        if(repeatMode == null)
        {
            // Retrieve the repeat mode from the playlist or playback service.
            if(playlist != null)
                repeatMode = playlist.getRepeatMode();
            else
            if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = defaultMode;
        }
        
        return repeatMode;
    }

    final PlayOrder getShuffleMode()
    {
        // Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
        PlayOrder shuffleMode = null;
        PlayOrder defaultMode = PlayOrder.SEQUENTIAL;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MODE_KEY, MODE_PRIVATE);
        if(settings != null)
        {
            // Use the shared preference.
            String defaultModeName = defaultMode.name();
            String shuffleModeName = settings.getString("PLAYLIST_MODE", defaultModeName);
            shuffleMode = PlayOrder.valueOf(shuffleModeName);
        }
        
        if(shuffleMode == null)
        {
            // Retrieve the ShuffleMode from the playlist or playback service.
            if(playlist != null)
                shuffleMode = playlist.getPlayOrder();
            else
            if(audioService != null)
                shuffleMode = audioService.getPlayOrder();
            else
                shuffleMode = defaultMode;
        }

        return shuffleMode;
    }
    
    /**
     * Stores the first visible row and its pixel offset so that refreshList can restore the scroll
     * with setSelectionFromTop; it also records the player state and the current track. Example:
     * row 7 scrolled 30 px past the top gives listIndex 7 and listTop -30.
     */
    private void saveListPosition()
    {
        int listIndex = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        // An empty list has no child view, so the offset is 0.
        int listTop = firstView == null ? 0 : firstView.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if(settingsEditor != null)
            {
                settingsEditor.putInt("listIndex", listIndex);
                settingsEditor.putInt("listTop", listTop);

                if(playlist != null)
                {
                    settingsEditor.putString("playerState", playlist.getPlayerState().name());
                    // May be -1, the value other code here treats as no current track.
                    settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                settingsEditor.commit();
            }
        }
    }

    /**
     * Uses isSamePlaylist against the service's current playlist; false whenever the service is
     * unbound or no playlist is loaded.
     */
    final boolean isPlayingThisPlaylist()
    {
    	// Return true if the service is playing the playlist associated with this Activity.
    	if(audioService != null)
    	{
    	    if(playlist != null)
            {
                return(playlist.isSamePlaylist(audioService.getPlaylist()));
            }
    	}
    	
    	return false;
    }
    
    private boolean hasTelephony()
    {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = 
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as telephony, so only a device reporting
        // PHONE_TYPE_NONE is treated as having no phone.
        if(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = true;
    	
        return hasTelephony;
    }

    // 
    // Share Intent helper method.
    
    private Intent createShareIntent()
    {
        // Build play information for use as Intent extra text.
        String newText = "";
        // Prefers what the service reports: its now-playing text unless that equals no_track, plus
        // the URI of a SHOUTcast item. Without a service track, the playlist's current item is
        // described. If both yield nothing, the text names the app through listening_to.
        if(audioService != null && audioService.hasTrack())
        {
            // Indicate what the user is playing.
            String track = audioService.getNowPlayingText();
            if(track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                newText = getString(R.string.listening_to, track);

            // Identify any SHOUTcast stream that may be playing.
            AudioItem item = audioService.getCurrentItem();
            if(item != null && item.isShoutcast())
            {
                if(newText.length() > 0)
                    newText = newText + " ";
                
                newText = newText + item.getUri();
            }
        }
        else
        if(playlist != null && playlist.getCurrentIndex() != -1)
        {
            newText = describeItem(playlist.getCurrentItem());
        }

        String shareText = newText.length() == 0
                ? getString(R.string.listening_to, ShareHelper.getAppName(this, themeStyle)) : newText;
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }
    
    // 
    // Progress indicator in the action bar.

    private void showProgress() 
    {
        // Once the refresh item exists, the spinner is attached immediately and the deferred flag
        // is cleared; before that, progressVisible asks onCreateOptionsMenu to try again.
        if(refreshItem != null) 
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressVisible = false;
        }
        else
        {
            // Call setActionView() later in onCreateOptionsMenu().
            progressVisible = true;
        }
    }
    
    /**
     * Clears both the spinner and the deferred flag, so a spinner requested before the menu
     * existed is cancelled as well.
     */
    final void hideProgress() 
    {
        if(refreshItem != null) 
        {
            refreshItem.setActionView(null);
        }

        progressVisible = false;
    }
    
    // 
    // Activity lifecycle methods.
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() 
    {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons and indicator boxes by view id. Play, pause and stop go to
     * the service as start intents. Prev and next go to the service only when it holds this
     * playlist; otherwise they just move the local current index and redraw the list. The
     * indicator boxes cycle the stored modes.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                	// The service gets this playlist before every Play, so pressing Play moves it
                	// away from any other list it held.
                	audioService.setPlaylist(playlist);
                	audioService.saveState();

                	// Send the Intent to start playing.
                    Intent playIntent = null;
                    playIntent = new Intent(audioService.getPlayAction(), 
                            null, this, audioService.getClass());
                    // Starts at the playlist's current index, or at 0 without a playlist.
                    playIntent.putExtra("quadafen.music.classic.extra.TRACK_INDEX", 
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }
            else
            if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), 
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else
            if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    // Send the Intent to stop playing.
                    Intent stopIntent = null;
                    stopIntent = new Intent(audioService.getStopAction(), 
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else
            if(id == R.id.prev)
            {
                // When the service holds another playlist, prev only moves this playlist's current
                // index, and the next Play starts from there.
                if(isPlayingThisPlaylist())
                {
                    Intent prevIntent = 
                        new Intent(audioService.getPreviousAction(), 
                                null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                if(playlist != null)
                {
                    // Move to the previous track in the playlist.
                    playlist.previous();
                    BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                    if(listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
                else
                {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if(id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent nextIntent =                             
                        new Intent(audioService.getNextAction(), 
                                null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                if(playlist != null)
                {
                    // Move to the next track in the playlist.
                    playlist.advance(TrackAdvanceReason.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                    if(listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
                else
                {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if(id == R.id.indicator_shuffle_box)
            {
                // Toggles on the stored preference, so any value other than SEQUENTIAL turns
                // shuffle off.
                if(getShuffleMode() == PlayOrder.SEQUENTIAL) 
                {
                    setShuffleMode(PlayOrder.SHUFFLE, 
                            getString(R.string.audio_shuffle_is_on));
                }
                else 
                {
                    setShuffleMode(PlayOrder.SEQUENTIAL, 
                	        getString(R.string.audio_shuffle_is_off));
                }
            }
            else
            if(id == R.id.indicator_repeat_box)
            {
                // The repeat mode has three states (off, repeat one song, repeat all songs)
                // which are cycled through sequentially each time the indicator is clicked.
                RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, 
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, 
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, 
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context items carry the list position as their item id and the action as their group id;
     * adding listOffset turns the position into a playlist index. Example: with listOffset 0, the
     * row at position 3 maps to index 3. Item id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) 
    { 
        int selection = item.getItemId();
        if(selection != -1)
        {
            boolean handled = false;
            selection += listOffset;
            switch(item.getGroupId())
            {
                // Ringtone.
                case 1:
                    // A disabled entry still counts as handled, so the superclass never sees it.
                    if(ringtoneEnabled)
                    {
                        setAsRingtone(selection, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                    
                // Notification.
                case 2:
                    if(notificationEnabled)
                    {
                        setAsRingtone(selection, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;

                // Alarm.
                case 3:
                    if(alarmEnabled)
                    {
                        setAsRingtone(selection, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;

                // Share.
                case 4:
                    if(shareEnabled)
                    {
                        // Find the selected item.
                        Intent newIntent = null;
                        if(playlist != null)
                        {
                            AudioItem itemToShare = playlist.getItem(selection);
                            if(itemToShare != null)
                            {
                                String newText = describeItem(itemToShare);
                                // An empty description falls back to a listening_to sentence that
                                // names the app.
                                if(newText.length() == 0)
                                    newText = getString(R.string.listening_to, 
                                            ShareHelper.getAppName(this, themeStyle));
                                newIntent = new Intent(Intent.ACTION_SEND);
                                newIntent.setType("text/plain");
                                newIntent.putExtra(Intent.EXTRA_TEXT, newText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if(newIntent != null)
                            this.startActivity(newIntent);
                    }
                    handled = true;
                    break;

                // Track info.
                case 6:
                    if(playlist != null) 
                    {
                        AudioItem selectedItem = playlist.getItem(selection);
                        if(selectedItem != null)
                        {
                            selectedItem.getType().isLiveStream();
                            // onPrepareDialog for dialog 3 reads pendingItem to choose and start
                            // the metadata task.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                // Cache the item and play it.
                case 11:
                    if(playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(selection);
                        // Live streams and items not marked cacheable are ignored without a
                        // message.
                        if(selectedItem != null && selectedItem.isCacheable() &&
                                !selectedItem.getType().isLiveStream())
                        {
                            // With a bound cache service the download is called directly;
                            // otherwise a DOWNLOAD intent carrying FROM_URI and AUTOPLAY true
                            // starts the service.
                            if(cacheService != null)
                            {
                                cacheService.download(selectedItem.getUri(), false, true);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "quadafen.music.classic.AudioCache.action.DOWNLOAD", 
                                        null, this.getApplicationContext(), 
                                        AudioCacheService.class);
                                cacheIntent.putExtra("quadafen.music.classic.extra.FROM_URI", selectedItem.getUri());
                                cacheIntent.putExtra("quadafen.music.classic.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cache the item without playing it.
                case 12:
                    if(playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(selection);
                        if(selectedItem != null && selectedItem.isCacheable() && 
                                !selectedItem.getType().isLiveStream())
                        {
                            if(cacheService != null)
                            {
                                cacheService.download(selectedItem.getUri(), false, false);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "quadafen.music.classic.AudioCache.action.DOWNLOAD", 
                                        null, this.getApplicationContext(), 
                                        AudioCacheService.class);
                                cacheIntent.putExtra("quadafen.music.classic.extra.FROM_URI", selectedItem.getUri());
                                cacheIntent.putExtra("quadafen.music.classic.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Stop caching the item.
                case 13:
                    // Cancelling needs a bound cache service; unlike download and delete, there is
                    // no intent path here.
                    if(playlist != null && cacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(selection);
                        if(selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                    
                // Play track.
                case 14:
                    // Groups 14 and 15 both play the selected row.
                    playTrack(selection);
                    handled = true;
                    break;
                    
                case 15:
                    playTrack(selection);
                    handled = true;
                    break;

                // Pause playback.
                case 16:
                {
                    // Pause and stop from a row act only when that row is the current track of the
                    // playlist the service holds; other rows do nothing but still count as
                    // handled.
                    if(audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selection))
                    {
                        audioService.saveState();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), 
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                
                // Stop playback.
                case 17:
                {
                    if(audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selection))
                    {
                        audioService.saveState();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), 
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }

                // Reset playback.
                case 18:
                {
                    if(audioService != null && playlist != null)
                    {
                        boolean resetSelection = false;
                        // The playing track is rewound with seekTo(0) and its cached progress
                        // zeroed; any other row only has its cached progress zeroed, which needs
                        // the cache service.
                        if(playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selection))
                        {
                            // The selected track is the current one.
                            audioService.saveState();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if(cacheService != null)
                                cacheService.setProgress(playlist.getItemUri(selection), 0);
                            resetSelection = true;
                        }
                        else
                        if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(selection), 0);
                            resetSelection = true;
                        }

                        // The list is redrawn only if some progress was reset.
                        if(resetSelection)
                        {
                            BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                            if(listAdapter != null)
                                listAdapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                }

                // Delete the cached item.
                case 19:
                {
                	if(playlist != null)
                	{
                		// Find the selected item.
                		AudioItem selectedItem = playlist.getItem(selection);
                		if(selectedItem != null)
                		{
                		    if(cacheService != null)
                		    {
                		        // When the cache service is not bound, deletion goes through a
                		        // DELETE intent instead.
                		        cacheService.deleteCached(selectedItem.getUri());
                		    }
                		    else
                		    {
                		        Intent deleteIntent = new Intent(
                		                "quadafen.music.classic.AudioCache.action.DELETE", 
                		                null, this.getApplicationContext(), 
                		                AudioCacheService.class);
                		        deleteIntent.putExtra("quadafen.music.classic.extra.FROM_URI", selectedItem.getUri());
                		        startService(deleteIntent);
                		    }
                		}
                	}
                	handled = true;
                    break;
                }
            }
            
            if(!handled)
                return super.onContextItemSelected(item);
            else
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the click listeners, sets up the action bar and background, and
     * restores saved track info and status before it obtains the playlist. If the playlist manager
     * is idle, an expandable playlist is requested from it, while a non-expandable one is built
     * from resource arrays and shown at once. If the manager is busy, only the expandable flags
     * and the spinner are set. needsSync is set so the first refreshList may start playback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflate the UI widget ViewStub.
        ViewStub musicControlsStub;
        musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(musicControlsStub != null)
        {
           musicControlsStub.setLayoutResource(R.layout.music_controls);
           // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
           musicControlsStub.setInflatedId(ViewStub.NO_ID);
           View musicControlsView = musicControlsStub.inflate();
           if(musicControlsView == null)
           {
               // Inflating the music controls failed.
               musicControlsStub.setVisibility(View.GONE);
           }
           else
           {
               // Set any theme colors specific to this Activity.
               TextView titleView = (TextView)musicControlsView.findViewById(R.id.track_title);
               if(titleView != null)
               {
                   // If the colour cannot be parsed, the title keeps the colour from its layout.
                   try
                   {
                       titleView.setTextColor(ColorParser.parse("#bebebe"));
                   }
                   catch(IllegalArgumentException e)
                   {
                   }
               }
           }
        }
        
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if(shuffleBox != null)
            shuffleBox.setOnClickListener(this);
        
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if(repeatBox != null)
            repeatBox.setOnClickListener(this);
        
        // Computed only once per instance; -1 means not yet looked up.
        if(themeStyle == -1) 
        {
            themeStyle = ShareHelper.getThemeId(this);
        }

        // Set up the action bar.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            ShareHelper.setupActionBar(actionBar, false, themeProvider.shouldUseHomeAsUp(this, "classic"));
            ShareHelper.applyTheme(this, actionBar, themeStyle);
        }
        
        // List setup.
        ListView listView = getListView();
        // Long presses on list rows now reach onCreateContextMenu.
        registerForContextMenu(listView);
        
        // Load the background image.
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if(backgroundImage != null)
        {
            ImageLoader.load(backgroundImage, getResources(), 
                    R.drawable.audio66847_background_image);
        }
        
        // Restore status and settings.
        boolean trackInfoPending;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A metadata lookup still pending counts as showing track info, which forces a fresh
            // playlist load below.
            trackInfoPending = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) 
            {
                // The previous status shows before any playlist exists.
                setTrackTitle(statusText);
            }
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        needsSync = true;
        // Skipped while a load or expansion from an earlier instance is still running, so a
        // recreation does not start a second one; the receiver registered in onStart handles that
        // run's broadcasts.
        if(!Audio66847_PlaylistManager.isLoadingOrExpanding(this)) 
        {
            // The result chooses expansion by the manager over building the playlist in place from
            // the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Audio66847_track_types, 
                    R.array.Audio66847_track_files);
            
            if(playlistExpandable)
            {
                // Load the expanded playlist from the service.
                needsRefresh = true;
                // Sent as MAX_AGE_MILLISECS: 86400000 ms is 24 hours.
                long maxAge = 86400000L;
                
                // Don't accept a saved playlist while track info is being shown.
                if(showingTrackInfo || trackInfoPending)
                    maxAge = 0;

                requestPlaylistLoad(maxAge);
            }
            else
            {
                // Build the playlist from the resources.
                playlist = new PlaylistExpander(this)
                        .setId("Audio66847/playlist_483263_499528_66847")
                        .setTracks(this, 
                        R.array.Audio66847_track_files,
                        R.array.Audio66847_track_titles,
                        R.array.Audio66847_track_descriptions,
                        R.array.Audio66847_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlayOrder(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(this.getClass().getName())
                        .build(); 
                
                // Display the list.
                refreshList(listView);
            }
        }
        else
        {
        	// After recreation these flags come from the saved bundle; on a fresh start they are
        	// recomputed here.
        	if(savedInstanceState == null)
        	{
                    playlistExpandable = Playlist.isExpandable(this, 
                            R.array.Audio66847_track_types, 
                            R.array.Audio66847_track_files);
                    needsRefresh = playlistExpandable;
            }
            if(Audio66847_PlaylistManager.isExpanding(this)) 
            {
                // An expansion still running gets its spinner back; the playlist receiver hides it
                // when the expansion ends.
                showProgress();
            }
        }
    
        // Route hardware volume controls to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Perform common UI initialization steps.
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        WindowHelper.setup(this);
        
        // Save the current display rotation.
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if(defaultDisplay != null)
        	lastRotation = defaultDisplay.getRotation();
    }
    
    /**
     * Builds a menu only for rows that map to a valid playlist index. Each item id is the raw
     * adapter position, and onContextItemSelected adds listOffset to it again. The ringtone entry
     * also needs telephony, and the track info entry needs a non-null item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the ListView is registered for context menus, so menuInfo is an
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        // Build the context menu.
        int currentPosition = adapterInfo.position + listOffset;
        if(playlist != null && playlist.isValidIndex(currentPosition))
        {
            AudioItem item = playlist.getItem(currentPosition);
            if(item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, adapterInfo.position, 0, 
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Set as ringtone.
            if(ringtoneEnabled && hasTelephony())
            {
                menu.add(1, adapterInfo.position, 0, 
                        R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled)
            {
                menu.add(2, adapterInfo.position, 0, 
                        R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled)
            {
                menu.add(3, adapterInfo.position, 0, 
                        R.string.audio_context_menu_alarm_sound);
            }

            // Share.
            if(shareEnabled)
            {
                menu.add(4, adapterInfo.position, 0, 
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog ids: 0 is About, 2 is track info and 3 is the indeterminate progress shown while
     * metadata loads; other ids go to the superclass. Managed dialogs are created once per id and
     * refilled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            // About.
            case 0:
            {
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            }
            
            // Track info.
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new OkClickListener(this))
                    .setOnCancelListener(new CancelDismissListener(this))
                    .create();
                break;
            }
            
            // Progress dialog while getting the track info.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelLoadListener(this));
                break;
            }
            
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    /**
     * Inflates the list menu, wires or removes the share provider, then inflates the default menu,
     * so its items follow. The refresh item is kept only when needsRefresh is set, and it picks up
     * any spinner that showProgress deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if(shareMenuEnabled)
        {   
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) 
            {
                ShareActionProvider shareActionProvider;
                shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if(shareActionProvider != null) 
                {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is fixed when the menu is created, so it reflects the track
                    // playing at that moment.
                    Intent shareIntent = createShareIntent();
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        menuInflater.inflate(R.menu.default_options_menu, menu);
       
        if(needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressVisible) 
            {
                showProgress();
            }
        }
        else
        {
            // With refreshItem cleared, showProgress defers instead of touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Cancels a running metadata task, drops the service reference and releases the background
     * drawable. Unbinding and unregistering are done in onStop.
     */
    @Override
    protected void onDestroy() 
    {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        
        AudioService audioServiceInstance = audioService;

        // Kill the background task if it's running.
        if(infoTask != null) 
        {
            // cancel(true) may interrupt the task's thread; the reference is dropped either way.
            infoTask.cancel(true);
            infoTask = null;
        }
        
        // Release pending objects.
        pendingItem = null;
        audioService = null;
        
        // Dereference and unload the background image.
        if(backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    @Override
    protected void onListItemClick(ListView listView, View itemView, int itemIndex, long identifier) 
    {
        int trackIndex = listOffset + itemIndex;
        // The row index plus listOffset gives the playlist index; negative results are ignored.
        if(trackIndex >= 0)
        {
            playTrack(trackIndex);
        }
        
        super.onListItemClick(listView, itemView, itemIndex, identifier);
    }

    /**
     * Handles stop, refresh, share, the mode submenus and jumping to the current track; anything
     * not marked handled goes to ShareHelper and then to the superclass. The shuffle items never
     * set handled, so they are also offered to ShareHelper after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            // Stop service.
            case R.id.stop:
            {
                if(audioService != null)
                {
                    // Send the Intent to stop playing.
                    Intent stopIntent = null;
                    stopIntent = new Intent(audioService.getStopAction(), 
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            
            // Refresh.
            case R.id.refresh:
            {
            	// Expand the playlist.
            	saveListPosition();
            	expandPlaylist();
            	handled = true;
            	break;
            }
            
            // Share.
            case R.id.share:
            {
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Shuffle mode on.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            }  
            
            // Shuffle mode off.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            }   
            
            // Repeat mode off.
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    // Without a playlist, the repeat items do nothing and fall through to
                    // ShareHelper and the superclass.
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }   
            
            // Repeat mode repeat single.
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }  
            
            // Repeat mode all.
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Go to the current track.
            case R.id.goto_current_track:
            {
                // The list scrolls to the current track; with none, the "no current track" toast is
                // shown.
                if(playlist != null)
                {
                    AudioService service = audioService;
                    if(playlist.isValidIndex(playlist.getCurrentIndex()))
                    {
                        // The list row is the playlist index minus listOffset, the inverse of
                        // onListItemClick.
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        // Returns early, skipping the toast and the ShareHelper fallback.
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if(!handled)
        {
            if(ShareHelper.handleMenuItem(this, item)) 
            {
                handled = true;
            }
            else 
            {
                handled = super.onOptionsItemSelected(item);
            }
        }
        
        return handled;
    }
    
    /**
     * Saves the list position on every pause and resets configRetained, which
     * onRetainNonConfigurationInstance sets again later in a teardown caused by a configuration
     * change.
     */
    @Override
    protected void onPause() 
    {
        LifecycleHelper.onPause(this);
        super.onPause();
        
        // Store the list position.
        saveListPosition();
        
        configRetained = false;
    }
    
    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the track info view from the
     * trackInfo fields. For dialog 3 it starts the metadata task that matches pendingItem: stream,
     * bundled asset or file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                // Show the track title.
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null)
                {
                    // An empty title shows the track_has_no_title string instead.
                    if(trackInfoTitle == null || trackInfoTitle.length() <= 0)
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                }
    
                // Show or hide the track artist.
                View artistGroupHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistGroupLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, SHOUTcast and description groups all follow one rule: a
                // null or empty value hides heading, line and text; otherwise the text is set and
                // all three are shown.
                if(trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if(artistGroupHeader != null)
                        artistGroupHeader.setVisibility(View.GONE);
                    if(artistGroupLine != null)
                        artistGroupLine.setVisibility(View.GONE);
                    if(artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                else
                {
                    if(artistGroupHeader != null)
                        artistGroupHeader.setVisibility(View.VISIBLE);
                    if(artistGroupLine != null)
                        artistGroupLine.setVisibility(View.VISIBLE);
                    if(artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
    
                // Show or hide the album name.
                View albumGroupHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumGroupLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if(albumGroupHeader != null)
                        albumGroupHeader.setVisibility(View.GONE);
                    if(albumGroupLine != null)
                        albumGroupLine.setVisibility(View.GONE);
                    if(albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                else
                {
                    if(albumGroupHeader != null)
                        albumGroupHeader.setVisibility(View.VISIBLE);
                    if(albumGroupLine != null)
                        albumGroupLine.setVisibility(View.VISIBLE);
                    if(albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
    
                // Show or hide the release year.
                View yearGroupHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearGroupLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if(yearGroupHeader != null)
                        yearGroupHeader.setVisibility(View.GONE);
                    if(yearGroupLine != null)
                        yearGroupLine.setVisibility(View.GONE);
                    if(yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                else
                {
                    if(yearGroupHeader != null)
                        yearGroupHeader.setVisibility(View.VISIBLE);
                    if(yearGroupLine != null)
                        yearGroupLine.setVisibility(View.VISIBLE);
                    if(yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
        
                // Show or hide the SHOUTcast title.
                View shoutcastGroupHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastGroupLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if(shoutcastGroupHeader != null)
                        shoutcastGroupHeader.setVisibility(View.GONE);
                    if(shoutcastGroupLine != null)
                        shoutcastGroupLine.setVisibility(View.GONE);
                    if(shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                else
                {
                    if(shoutcastGroupHeader != null)
                        shoutcastGroupHeader.setVisibility(View.VISIBLE);
                    if(shoutcastGroupLine != null)
                        shoutcastGroupLine.setVisibility(View.VISIBLE);
                    if(shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                        
                // Show or hide the description.
                View descriptionGroupHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionGroupLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = 
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if(descriptionGroupHeader != null)
                        descriptionGroupHeader.setVisibility(View.GONE);
                    if(descriptionGroupLine != null)
                        descriptionGroupLine.setVisibility(View.GONE);
                    if(descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
                else
                {
                    if(descriptionGroupHeader != null)
                        descriptionGroupHeader.setVisibility(View.VISIBLE);
                    if(descriptionGroupLine != null)
                        descriptionGroupLine.setVisibility(View.VISIBLE);
                    if(descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        
                        // Scroll to the last position saved.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Posted so the scroll runs after layout, once the ScrollView knows
                            // its content height.
                            scrollView.post(new ScrollToPositionTask(this, scrollView));
                        }
                    }
                }
            }
        }
        else 
        if(id == 3)
        {
            AudioItem itemToLoad = pendingItem;
            if(itemToLoad != null) 
            {
                // Live streams use CacheTrackInfoTask on the stream URI with InfoResultHandler;
                // other items report to TrackInfoResultHandler2.
                if(itemToLoad.getType().isLiveStream())
                {
                    // The item is a live stream.
                    pendingItem = itemToLoad;
                    InfoResultHandler streamCallback = new InfoResultHandler(this, itemToLoad);
                    CacheTrackInfoTask streamTask = new CacheTrackInfoTask(streamCallback);
                    infoTask = streamTask;
                    streamTask.execute(new String[]{itemToLoad.getUri()});
                }
                else
                {
                    pendingItem = itemToLoad;
                    TrackInfoResultHandler2 infoCallback = new TrackInfoResultHandler2(this, itemToLoad);
                    if(itemToLoad.isAsset())
                    {
                        // It's a bundled asset.
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        infoTask = assetTask;
                        
                        try
                        {
                            // Build the asset path.
                            String itemBase = itemToLoad.getUri();
                            // Assets live under a folder named after the playlist id: id P and URI
                            // a.mp3 give P/a.mp3. Without an id, or with an empty one, the URI is
                            // used as is.
                            String assetFolder = (playlist != null) ? playlist.getId() : null;
                            String itemPath = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + itemBase : itemBase;

                            // Start the task to retrieve the metadata.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemPath)});
                        }
                        catch(IOException e)
                        {
                            // If openFd fails, the task and pending item are cleared and
                            // ShowItemInfoTask is posted for the item instead of running a task.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if(handler != null)
                                handler.post(new ShowItemInfoTask(this, itemToLoad));
                        }
                    }
                    else
                    {
                        // Items that are not assets are read through FileInfoTask from their URI.
                        FileInfoTask fileTask = new FileInfoTask(infoCallback);
                        infoTask = fileTask;

                        // Start the task to retrieve the metadata.
                        fileTask.execute(new String[]{itemToLoad.getUri()});
                    }
                }
            }
            else 
            {
                // There's nothing to load.
                if(handler != null)
                    handler.post(new TrackInfoErrorTask(this));
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the stored modes. Any shuffle mode other than
     * SEQUENTIAL checks the on entry, and the default label placed before OFF maps any other
     * repeat value to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode.
        MenuItem itemShuffleMode = menu.findItem(R.id.shuffle_mode);
        if(itemShuffleMode != null)
        {
            SubMenu shuffleModeMenu = itemShuffleMode.getSubMenu();
            if(shuffleModeMenu != null)
            {
                PlayOrder shuffleMode = getShuffleMode();
                int selectedId;
                if(shuffleMode == PlayOrder.SEQUENTIAL)
                {
                    selectedId = R.id.shuffle_mode_off;
                }
                else
                {
                    selectedId = R.id.shuffle_mode_on;
                }
                
                MenuItem selectedMenuItem = shuffleModeMenu.findItem(selectedId);
                if(selectedMenuItem != null)
                {                   
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode.
        MenuItem itemRepeatMode = menu.findItem(R.id.repeat_mode);
        if(itemRepeatMode != null)
        {
            SubMenu repeatModeMenu = itemRepeatMode.getSubMenu();
            if(repeatModeMenu != null)
            {
                int selectedId;
                RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    default:
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                
                MenuItem selectedMenuItem = repeatModeMenu.findItem(selectedId);
                if(selectedMenuItem != null)
                {                   
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For an expandable playlist, acts on the manager status left from while the activity was
        // stopped: EXPANDED starts a new expansion, and SAVED reloads the saved file with the same
        // 24-hour maximum age that onCreate uses.
        if(playlistExpandable)
        {
            LifecycleHelper.onRestart();
            PlaylistStatus playlistStatus = Audio66847_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if(playlistStatus == PlaylistStatus.SAVED)
            {
                // The saved playlist needs to be reloaded.
                requestPlaylistLoad(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The ListView position is restored in onResume().
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Applied once and then cleared, so a later resume does not jump back to it.
        if(listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    /**
     * Marks the current teardown as a configuration change; nothing is retained beyond what the
     * superclass returns.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll, the item whose metadata is loading, the track info fields with the
     * description's scroll, the progress, refresh and expandable flags, and the status text.
     * onCreate reads the same keys back, and onRestoreInstanceState reads listState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save ListView position.
        ListView listView = getListView();
        // listState is also kept in the field, so if this same instance resumes, onResume
        // reapplies it.
        listState = listView.onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        // Save the AudioItem whose info is being retrieved.
        if(pendingItem != null) 
            outState.putParcelable("GettingTrackInfo", pendingItem);
        
        // Save the track info being shown.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                // Written only while the dialog is showing, so a restore without this key reads 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // State needed to restore the UI.
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Text showing the playing status of the service.
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once, registers any of the three receivers that is not registered yet,
     * and refreshes the SeekBar from whatever service state is already known. onStop undoes the
     * binding and the registrations.
     */
    @Override
    protected void onStart() 
    {
        super.onStart();

        LifecycleHelper.onStart(this);

        ShareHelper.updateActionBar(getSupportActionBar(), themeStyle);

        // Check the playback settings to see what type of player is needed.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service.
        if(serviceBound == false && bindPending == false) 
        {
            // Set before bindService so a second onStart that runs before the connection completes
            // does not bind twice.
            bindPending = true;

            Intent serviceIntent = new Intent("quadafen.music.classic.audio.action.START", 
                    null, this, AudioService.class);
            serviceIntent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, and onStop unbinds it together with the
            // player.
            bindService(new Intent(this, AudioCacheService.class), secondaryConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register the playback receiver.
        if(audioReceiver == null) 
        {
            IntentFilter filter = new IntentFilter("quadafen.music.classic.broadcast.STATE_CHANGED");
            filter.addAction("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quadafen.music.classic.broadcast.POSITION_CHANGED");
            filter.addAction("quadafen.music.classic.broadcast.TRACK_CHANGED");
            filter.addAction("quadafen.music.classic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio66847$AudioServiceReceiver(this);
            if(audioReceiver != null) 
            {
                registerReceiver(audioReceiver, filter);
            }
        }
        
        // Register the set ringtone receiver.
        if(ringtoneReceiver == null) 
        {
            IntentFilter filter = new IntentFilter("quadafen.music.classic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quadafen.music.classic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new Audio66847$SetRingtoneReceiver(this);
            if(ringtoneReceiver != null) 
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // Register the playlist loader receiver.
        if(playlistReceiver == null) 
        {
            IntentFilter filter = new IntentFilter("quadafen.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quadafen.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quadafen.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quadafen.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quadafen.music.classic.Audio66847.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio66847$PlaylistManagerReceiver(this);
            if(playlistReceiver != null) 
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Get the current status.
        updateSeekBar();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync task, unbinds, unregisters all three receivers, and drops the cached
     * views and the spinner.
     */
    @Override
    protected void onStop() 
    {
        super.onStop();
        
        // Save the playlist.
        if(playlistExpandable)
        {
            if(!Audio66847_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        
        if(loadTask != null) 
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        
        // Unbind from AudioService if we bound to it.
        if(serviceBound == true) 
        {
            // Both connections are unbound only when serviceBound is true.
            unbindService(playerConnection);
            unbindService(secondaryConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unregister the audio receiver.
        if(audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        // Unregister the set ringtone receiver.
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        // Unregister the playlist loader receiver.
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Release the views.
        trackTitleView = null;
        // The views are dropped so the next start looks them up again; the receivers are already
        // unregistered, so they cannot reach the old views.
        seekBar = null;
        
        hideProgress();
        
        // Perform common UI cleanup steps.
        LifecycleHelper.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }

    /**
     * Publishes this.playlist through setCurrentPlaylist and asks the manager to write it to the
     * JSON file; the playlist receiver does nothing on the resulting PLAYLIST_SAVED.
     */
    final void savePlaylist()
    {
        // Create an Intent to launch the service.
        Intent serviceIntent = new Intent("quadafen.music.classic.Audio66847.PlaylistManager.action.SAVE", 
                null, this, Audio66847_PlaylistManager.class);

        serviceIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66847_playlist.json");
        // The playlist is published before startService, so it is already set when the SAVE intent
        // is handled.
        Audio66847_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    /**
     * Looks up the SeekBar again. When the service holds this playlist, it enables the bar and
     * copies duration, position, total time and title; otherwise it only disables the bar and
     * leaves the buttons as they are. A position or duration of -1 shows 0:00.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist()) 
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack()) 
                {
                    // Set the total time.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only after the cached title view was dropped (playTrack,
                    // onStop), so a title set by a broadcast is not overwritten on every refresh.
                    if(trackTitleView == null) 
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    // Set the current position.
                    int currentProgress = audioService.getPosition();
                    if(currentProgress != -1) 
                    {
                       seekBar.setProgress(currentProgress);
                       setCurrentTime(TimeFormatter.format(currentProgress));
                    }
                    else
                    {
                       seekBar.setProgress(0);
                       setCurrentTime("0:00");
                    }
                    
                    int trackTime = audioService.getDuration();
                    if(trackTime != -1) 
                    {
                        setTotalTime(TimeFormatter.format(trackTime));
                    }
                    else
                    {
                        setTotalTime("0:00");                        
                    }

                    // The refresh is posted on the SeekBar, so it runs on the UI thread about one
                    // second later.
                    if(audioService.isPlaying())
                    {
                        // Start refreshing the position.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else 
                {
                    // With no track loaded, only the progress is zeroed; the times and the title
                    // stay as they are.
                    seekBar.setProgress(0);
                }
            
                seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));

                // Passes the service's isPlaying, which updatePlayPauseButtons also combines with
                // isPlayingThisPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else 
            {
                // Disable the SeekBar.
                seekBar.setEnabled(false);
            }
        }
    }
}
