/*
 * A list screen that shows a playlist built from string-array resources and controls playback
 * through a bound AudioService, with an AudioCacheService for downloads. onStart binds both
 * services and registers four broadcast receivers; onStop saves, unbinds and unregisters them, so
 * the service fields are only meaningful between those calls. Loading, expanding and saving the
 * playlist are delegated to Audio66936_PlaylistManager through intents, and its results come back
 * through the playlist-manager receiver, which calls syncServicePlaylist, refreshList and the
 * indicator updates. Shuffle and repeat modes live in a shared preferences file and are pushed to
 * both the local playlist and the service's playlist. Track info is fetched behind progress dialog
 * 3 and shown in dialog 2.
 */
package quadafen.music.classic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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

public class Audio66936 extends SherlockListActivity implements
		View.OnClickListener {

    // Theme-related
    int themeId = -1;
    /**
     * Static, so one instance is shared by every instance of the activity; onCreate asks it
     * whether the action bar uses home-as-up.
     */
    private static HomeAsUpPolicy themeHelper = new HomeAsUpPolicy();
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private StreamMode playerType = StreamMode.STREAM;
	
    private TextView trackTitleView;
	private ImageButton pauseButton;
	private ImageButton playButton;
    TextView  timeCurrentView;
    private TextView  timeTotalView;
    SeekBar seekBar;
    private Toast toast = null;
	
	// For service support
    AudioService audioService = null;
    /**
     * serviceBinding marks a bind request already in flight so onStart does not bind twice; onStop
     * clears both flags after unbinding.
     */
    boolean serviceConnected = false;
    private boolean serviceBinding = false;
    static boolean firstLaunch = true;
	private Audio66936$AudioServiceReceiver audioServiceReceiver;
	private Audio66936$AudioCacheServiceReceiver audioCacheServiceReceiver;
    private ServiceConnection playerConnection = new PlayerServiceConnection6(this);
	
	// For cache service support
    AudioCacheService audioCacheService = null;
    boolean cacheServiceBound = false;
    private ServiceConnection audioCacheConnection = new CacheServiceConnection7(this);
    
    // For ringtone support
    private Audio66936$SetRingtoneReceiver ringtoneReceiver;
    
    // For refresh (expand) support
    private Audio66936$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The playlist shown in the list; null until onCreate builds it or the playlist manager
     * reports a loaded or expanded one, so every user of it checks for null.
     */
    Playlist playlist;
    /**
     * True when Playlist.isExpandable says the track resources must be expanded; then the playlist
     * goes through the manager, is reloaded in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;
    
	private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean shareEnabled = true;
    boolean unusedFlag = false;
    /**
     * Set by loadPlaylist and consumed once by refreshList, which may then start playback of the
     * first track.
     */
    boolean needsStartupRefresh;
    
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; restored from the saved bundle.
     */
    private boolean needRefreshAction;    
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made while the refresh item did not exist yet;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressIndicatorShowing;
	
    /**
     * The track-info fields below hold what dialog 2 shows and are written to and read from the
     * saved bundle, so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
	/**
	 * Added to every list position to get a playlist index, and subtracted when selecting a row by
	 * playlist index.
	 */
	private int listOffset;
	private ImageView backgroundImage;
	/**
	 * Carries the list scroll state from onRestoreInstanceState to onResume, where it is applied
	 * once and cleared.
	 */
	private Parcelable listState;
	/**
	 * Set while the activity is being retained across a configuration change.
	 */
	private boolean retainingConfiguration;
	
	// The current status text
	String statusText;
	Audio66936_PlaylistManager playlistLoader;
	/**
	 * The running track-info task; replaced on each preparation of dialog 3 and cancelled in
	 * onDestroy.
	 */
	TrackInfoTask currentAsyncTask;
    /**
     * The cache-state refresh task started by refreshCacheState; cancelled and cleared in onStop.
     */
    private CacheSyncTaskV2 backgroundTask;
    
    /**
     * Used by onPrepareDialog to post dialog follow-ups so they run after the current dialog
     * callback has returned.
     */
    private final Handler uiHandler = new Handler();
    
    // Display rotation at creation time
    private int displayRotation = -1;    
    
    // Blinks the current time while paused
    ProgressHandler trackProgressTimer = new ProgressHandler(new BlinkRunnable3(this));
    /**
     * Posted on the seek bar one second later by updateSeekBar while the service is playing.
     */
    Runnable progressRunnable = new ProgressRunnable2(this);
    
    /**
     * Only forwards to the superclass; no request code is handled here.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

	}

    /**
     * The helper runs before the default handling, which normally finishes the activity.
     */
    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }
    
	/**
	 * Play, pause and stop do nothing until the audio service is bound; previous and next fall
	 * back to moving the local playlist cursor when the service plays something else.
	 */
	@Override
	public void onClick(View v) {

        if (v == null) {
            return;
        }
        
        int viewId = v.getId();
        
		// The playlist is handed to the service before the play intent, so TRACK_INDEX refers to
		// it; the index is the current one, or 0 when there is no playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.saveState();
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				intent.putExtra("quadafen.music.classic.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
				intent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// If we're playing from the playlist, notify the player.
			if (isPlayingPlaylist()) {
				// isPlayingPlaylist already proved audioService is non-null here, so the service
				// is told to step back itself.
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Only the local cursor moves; redrawing the adapter moves the now-playing
				// highlight without touching playback.
				playlist.previous();
				// Force update of now playing text
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// MANUAL tells the playlist the step came from the user, not from a track ending.
				playlist.advance(TrackAdvanceReason.MANUAL);
				// Force update of now playing text
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle_box) {
			// The box toggles between the two orders; the toast text comes from resources.
			if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
				setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat_box) {
			// Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, then back
			// to OFF.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;				
			}
		}
	}
    
	/**
	 * The group id selects the action and the item id carries the list position set in
	 * onCreateContextMenu; an item id of -1 goes straight to the superclass. Example: item id 4
	 * with listOffset 0 acts on playlist index 4.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean result;
		int command = item.getItemId();
		int index;

		if (command != -1) {
			// Note that we add listOffset to the index we get back from the
			// menu,
			// because the listView may have scrolled.
			index = (int) command + listOffset;

			switch (item.getGroupId()) {
			case 1:
				if (allowRingtone) {
					// Ringtone types 1, 2 and 4 are passed on to setRingtone, and
					// getRingtoneTypeName accepts only these three values.
					setRingtone(index, 1);
				}
				break;
			case 2:
				if (allowNotificationSound) {
					setRingtone(index, 2);
				}
				break;
			case 3:
				if (allowAlarmSound) {
					setRingtone(index, 4);
				}
				break;
			case 4:
				// Send 
                if (allowShare) {
                    // The intent stays null when there is no playlist or item, so only a toast is
                    // shown and no activity is started.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            
                            String shareText = "";
                            shareText = buildNowPlayingText(audioItem);
                            
                            // An empty text falls back to the listening-to string built around the
                            // application name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ShareHelper.getAppName(this, themeId));
                            }
                            
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                  
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
				break;
			case 6:
				// Show track info
	            if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(index);
	            	if (audioItem != null) {
	            		audioItem.getType().isLiveStream();
	            		// Show progress dialog, get track info next
	            		trackInfoItem = audioItem;
	            		// trackInfoItem must be set before showDialog, because onPrepareDialog for
	            		// dialog 3 starts the fetch from it.
	            		showDialog(3);
	            	}
	            }
				break;    			
			case 11:
				if(playlist != null){
					AudioItem audioItem = playlist.getItem(index);					
					// Only cacheable, non-live items are downloaded; this branch and the next
					// differ only in the autoplay flag, true here and false there.
					if(audioItem!=null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()){
						// Play now
						if(audioCacheService != null){
							// With a bound cache service the download is requested directly.
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							// Start service so we can later start downloading
							Intent intent = new Intent(
									"quadafen.music.classic.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							// Without a bound cache service, a DOWNLOAD intent starts the service
							// with the URI and autoplay flag in extras.
							intent.putExtra("quadafen.music.classic.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("quadafen.music.classic.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if(playlist != null){
					AudioItem audioItem = playlist.getItem(index);					
					if(audioItem!=null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()){
						// Download only
						if(audioCacheService != null){
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							// Start service so we can later start downloading
							Intent intent = new Intent(
									"quadafen.music.classic.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quadafen.music.classic.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("quadafen.music.classic.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {					
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem!=null){
						// Cancelling needs a bound cache service; otherwise nothing happens.
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both play the chosen track.
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			case 16:
				if (playlist != null) {
					// Pause acts only on the track the service is playing from this playlist; any
					// other item is ignored.
					if ((audioService != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.saveState();
						// Auto-resume is turned off before pausing, so the pause sticks.
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}				
				}
				break;
			case 17:
				if (playlist != null) {
					if ((audioService != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.saveState();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			
			case 18:
				// Restarting the current track seeks the service to 0 and zeroes its cached
				// progress; for any other track only the cached progress is zeroed, and only when
				// the cache service is bound.
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.saveState();
						audioService.setAutoResume(false);
						
						// Reset to beginning
						audioService.seekTo(0);
						
						if(audioCacheService != null){
							String fromUri = playlist.getItemUri(index);
							audioCacheService.setProgress(fromUri, 0);
						}
						
		                // Force update of now playing text and reset to 0:00
		                BaseAdapter adapter = (BaseAdapter) getListAdapter();
		                if (adapter != null) {
		                	adapter.notifyDataSetChanged();
		                }
					} else if(audioCacheService != null){
						String fromUri = playlist.getItemUri(index);
						audioCacheService.setProgress(fromUri, 0);
						
		                // Force update of now playing text and reset to 0:00
		                BaseAdapter adapter = (BaseAdapter) getListAdapter();
		                if (adapter != null) {
		                	adapter.notifyDataSetChanged();
		                }						
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null){
						if(audioCacheService != null){
							// Deleting goes straight to a bound cache service, or starts it with a
							// DELETE intent carrying the URI.
							audioCacheService.deleteCached(audioItem.getUri());
						} else {
							// Start service so it can delete the cached file
							Intent intent = new Intent(
									"quadafen.music.classic.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quadafen.music.classic.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;				
			default:
				// Unknown groups return the superclass result at once, skipping the true below.
				result = super.onContextItemSelected(item);
				return result;
			}
			// Handled groups report the event consumed even when a guard inside them did nothing.
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the screen, wires the controls, resolves the theme, restores the track-info and
        // refresh state from the bundle, then either builds the playlist at once or asks the
        // playlist manager for it.
        super.onCreate(savedInstanceState);

		// Set layout
		setContentView(R.layout.audio_list);

		// The playback controls are inflated from a stub; an inflated id of -1 (View.NO_ID) keeps
		// the layout's own ids.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View rootView = viewStub.inflate();
			if (rootView == null) {
				viewStub.setVisibility(View.GONE);
			} // if
			else {
				TextView trackTitleView = (TextView) rootView.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						// A parse failure is swallowed, leaving the title in its layout colour.
						trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
					} // try
					catch (IllegalArgumentException ex) {
						// Supress exception if color cannot be parsed
					} // catch
				} // if
			} // else
		} // if

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// The variable holds the previous button; onClick routes its id to the previous-track
		// branch.
		ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		ImageButton ffwdButton = (ImageButton) findViewById(R.id.next);
		if (ffwdButton != null) {
			ffwdButton.setOnClickListener(this);
		}
		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = findViewById(R.id.indicator_repeat_box);
		if (view != null) {
			view.setOnClickListener(this);
		}
			
        // Theming
        if (themeId == -1) {
            // -1 means not yet resolved, so the theme is looked up once per instance.
            themeId = ShareHelper.getThemeId((Context) this);
        }
            
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ShareHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
            ShareHelper.applyTheme(this, actionBar, themeId);
        }
            
        // Register the list for context menus
		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
        
        // Set up background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	ImageLoader.load(backgroundImage,
                this.getResources(), R.drawable.audio66936_background_image);
        }  
        
        // Whether track info was being fetched or shown before the restart
        boolean restoringTrackInfo;
        
        // If we're being restored from a previous state, then restore
        // our showing track info dialog.
        if (savedInstanceState != null) {
            
            // A saved item means a fetch was in progress; a fetch or an open dialog both count as
            // restoring track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (trackInfoItem != null) ? true : showingTrackInfo;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =  savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // Note that we do not start any async tasks here.
            // If we were downloading info, we show a progress dialog and start a task in the
            // onPrepareDialog() method
            
            // If restoring previous status text, last known text is saved here
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The last known status text is shown again at once rather than waiting for the
                // next broadcast.
                setTrackTitle(statusText);
            }
            
            // Restore user-visible elements (progress indicator, etc.)
            progressIndicatorShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Refresh-item and expandability state come from the bundle rather than being
            // recomputed.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        
        // Turn off flag which is only turned on when we want to update the list
        // later (when the playlist manager is loading a saved playlist)
        needsStartupRefresh = false;
 
        // If we have not yet retrieved the playlist, then try to load saved playlist now. 
		if (!Audio66936_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle, so this instance decides whether the playlist must be expanded
            // or can be built directly from the resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio66936_track_types, R.array.Audio66936_track_files);
			if (playlistExpandable) {
                needRefreshAction = true;
                
                // Load previous playlist; allow it to expire only if no track info
                // was being shown or fetched before the restart.
                long maxAge = ((!showingTrackInfo) && (!restoringTrackInfo)) ? 86400000L : 0L;
                // maxAge is 86400000 ms, one day, and becomes 0 when track info was shown or being
                // fetched before recreation.
                loadPlaylist(maxAge);
			} else {
				// Create playlist from current song lists
				playlist = new PlaylistExpander(this)
						.setId("Audio66936/playlist_483263_499528_66936")
						.setTracks(this,
								R.array.Audio66936_track_files,
								R.array.Audio66936_track_titles,
								R.array.Audio66936_track_descriptions,
								R.array.Audio66936_track_types)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode())
						.setOwner(this.getClass().getName()).build();
				// Update list
				refreshList(listView);
			}
		} else {
		    // The manager is already busy, for example after a rotation; a fresh start recomputes
		    // expandability, a restore keeps the bundle values.
		    if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this, 
		                R.array.Audio66936_track_types, R.array.Audio66936_track_files);
		        needRefreshAction = playlistExpandable;
		    }

		    // The spinner request is recorded here and applied when the options menu exists.
		    if (Audio66936_PlaylistManager.isExpanding(this)) {
		        // Show progress indicator
		        showProgressIndicator();
		    }
		}
		
		// Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The helper receives the content layout to work on.
        LifecycleHelper.onCreate(this, 
                (LinearLayout) findViewById(R.id.contentLayout));
    
        WindowHelper.setup(this);

        // The display rotation is read once here, at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // Note that we restore the state of the list from the onRestoreInstanceState()
        // and onResume() methods.

    }
    
	/**
	 * Items are added with the action as group id and the raw list position as item id;
	 * onContextItemSelected adds listOffset back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// Note that we add listOffset to the index we pass back in the menu,
		// because the listView may have scrolled.
		int index = info.position + listOffset;
		// Only show the context menu if we have a valid paylist
		if ((playlist != null) && playlist.isValidIndex(index)) {

			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices that hasTelephony accepts.
			if ((allowRingtone) && (hasTelephony())) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}
    
    /**
     * Dialog 0 is about, 2 shows track info, 3 is the progress dialog while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
        case 0:
        	dialog = AboutDialogFactory.createAboutDialog(this);
            break;
        case 2:
            // The track-info view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new OkDismissListener(this))
                .setOnCancelListener(new CancelDismissListener2(this));
            dialog = builder.create();
            break;
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog goes to CancelTaskListener, which receives this
            // activity.
            progressDialog.setOnCancelListener(new CancelTaskListener(this));
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

	/**
	 * The share provider gets its intent at menu creation, so it holds the text built from the
	 * state at that time.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// If share is enabled, show it here
		if (shareEnabled) {
            MenuItem sharedItem = menu.findItem(R.id.share);
            if (sharedItem != null) {
                ShareActionProvider shareActionProvider = 
                        (ShareActionProvider) sharedItem.getActionProvider();
                if( shareActionProvider != null ) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
		} else {
            menu.removeItem(R.id.share);
		}
		
        // The default menu is appended after the screen's own items.
        inflater.inflate(R.menu.default_options_menu, menu);
		
        // The refresh item is kept only when needed and stored so the spinner methods can swap its
        // action view; a spinner requested earlier is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressIndicatorShowing) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    protected void onDestroy() {
        
        // The helper runs before the superclass teardown.
        LifecycleHelper.onDestroy(this);
        
        super.onDestroy();

        AudioService audioService = this.audioService;
        
        // Cancelling the track-info task and clearing the item stops a late result from reaching
        // this destroyed instance.
        if (currentAsyncTask != null) {
            currentAsyncTask.cancel(true);
            currentAsyncTask = null;
        }
        
        trackInfoItem = null;
        this.audioService = null;
        
        // Both the image and the background drawable are cleared so the background is no longer
        // referenced from this view.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Tapping a row plays it: position 3 with listOffset 0 plays index 3; a negative index is
     * ignored.
     */
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Note that we add listOffset to the index we get back here,
		// because the listView may have scrolled.
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

    /**
     * Handled items report true; everything else goes to the shared helper and then the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean treeItemSelected = false;
        int itemId = item.getItemId(); 
        
        if (itemId == R.id.stop) { 
            // Stop the player
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this,
                        audioService.getClass());
                startService(intent);
            }
            treeItemSelected = true;
        } else if (itemId == R.id.refresh) {
            // Save the list position and refresh the playlist
            savePlaylistState();
            // The list position is saved first so refreshList can restore it once the expanded
            // playlist arrives.
            expandPlaylist();
            treeItemSelected = true;
        } else if (itemId == R.id.share) {
            // Build share intent and send it
            Intent intent = createShareIntent(); 
            startActivity(intent);
            treeItemSelected = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(PlayOrder.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(PlayOrder.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // If playlist is not initialized, no action taken
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                treeItemSelected = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            // If playlist is not initialized, no action taken
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                treeItemSelected = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            // If playlist is not initialized, no action taken
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                treeItemSelected = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            if (playlist != null) {
                AudioService audioService = this.audioService;
                // Scrolls to the current track's row: a current index of 7 with listOffset 0
                // selects row 7; an invalid index falls through to the toast.
                if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                    return true;
                }
            }
            
            // Just display a toast instead
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            treeItemSelected = true;
        }
        
        // Unhandled items go to the shared handler, then to the default one
        return treeItemSelected || ShareHelper.handleMenuItem(this, item)
                || super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause() {

        // The helper runs before the superclass pause.
        LifecycleHelper.onPause(this);
        
		super.onPause();

		// Save the list position and playlist state to the preferences
		savePlaylistState();
		
		// Cleared on every pause; onRetainNonConfigurationInstance sets it again.
		retainingConfiguration = false;
		
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the track-info fields each time it is shown; dialog 3 starts the
        // background fetch that will produce them.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            
            // Dialog box is showing
            
            if ((showingTrackInfo) && (trackInfoView != null)) {
                
                // Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the no-title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                } // if
                
                View view;
                
                // Artist
                view = trackInfoView.findViewById(R.id.artist_heading);
                View horizontal = trackInfoView.findViewById(R.id.artist_line);
                
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // For artist, album, year, shoutcast and description the heading, separator line
                // and text are shown together when the value is non-empty and all hidden
                // otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (horizontal != null) {
                        horizontal.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (horizontal != null) {
                        horizontal.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                    
                // Album
                view = trackInfoView.findViewById(R.id.album_heading);
                horizontal = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (horizontal != null) {
                        horizontal.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (horizontal != null) {
                        horizontal.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                // Year
                view = trackInfoView.findViewById(R.id.year_heading);
                horizontal = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (horizontal != null) {
                        horizontal.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (horizontal != null) {
                        horizontal.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                // Shoutcast
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                horizontal = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (horizontal != null) {
                        horizontal.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (horizontal != null) {
                        horizontal.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                // Description
                view = trackInfoView.findViewById(R.id.description_heading);
                horizontal = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (horizontal != null) {
                        horizontal.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Update the scroll position once the view is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so it runs after the scroll view has
                            // been laid out.
                            scrollView.post(new ScrollRunnable3(this, scrollView));
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (horizontal != null) {
                        horizontal.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start fetching the track info in the background
            AudioItem audioItem = (AudioItem) trackInfoItem;
            if (audioItem != null) {
                // Live streams are read through CacheTrackInfoTask with MetadataCallback; other
                // items use InfoCallback2 with an asset or file task.
                if (audioItem.getType().isLiveStream()) {
                    trackInfoItem = audioItem;
                    MetadataCallback callback = new MetadataCallback(this, audioItem);
                    CacheTrackInfoTask task = new CacheTrackInfoTask(callback);
                    currentAsyncTask = task;
                    task.execute(audioItem.getUri());
                } else {
                    trackInfoItem = audioItem;
                    InfoCallback2 callback = new InfoCallback2(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentAsyncTask = task;
                        try {
                            // Retrieve file descriptor from assets
                            String assetUri = audioItem.getUri();
                            // Asset paths are relative to the playlist id: id "p" and URI "t.mp3"
                            // open "p/t.mp3"; a null or empty id leaves the URI as is.
                            String basePath = (playlist != null) ? playlist.getId() : null;
                            if ((basePath != null) && (!"".equals(basePath))) {
                                assetUri = basePath + "/" + assetUri;
                            }
                            // Read file in the background
                            task.execute(getAssets().openFd(assetUri));
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the task and item are cleared and
                            // the follow-up is posted to the UI handler.
                            ex.printStackTrace();
                            // Show error message
                            currentAsyncTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new InfoDialogRunnable(this, audioItem));
                            } // if
                        } // catch
                     } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        currentAsyncTask = task;
                        task.execute(audioItem.getUri());
                     } // else
                } // else
            } else {
                if (uiHandler != null) {
                    // Without an item, for example after a restore that saved none, the
                    // missing-info follow-up is posted.
                    uiHandler.post(new MissingInfoRunnable(this));
                }
            }
        }
    }

	/**
	 * Checks the radio item matching the stored shuffle and repeat modes each time the menu is
	 * prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int radioId = (getShuffleMode() == PlayOrder.SEQUENTIAL) 
                    ? R.id.shuffle_mode_off 
                    : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(radioId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = getRepeatMode();
                int radioId;
                // Any mode not listed checks the off item.
                switch (mode)
                {
                case OFF:
                    radioId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    radioId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    radioId = R.id.repeat_mode_all;
                    break;
                default:
                    radioId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(radioId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		// For expandable playlists, a stored EXPANDED status re-expands, SAVED reloads with the
		// one-day limit, and any other status does nothing.
		super.onRestart();
		
		// If appropriate, refresh the playlist now
		if (playlistExpandable) {
		    LifecycleHelper.onRestart();
            PlaylistStatus status =  Audio66936_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            } 
		}
	}

	/**
	 * Restore state saved in onSaveInstanceState() 
	 */
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		// This runs after onStart; the list state is held and applied in onResume.
		super.onRestoreInstanceState(savedInstanceState);
		
		// Remember the list state (we may need to restore it later)
		listState = savedInstanceState.getParcelable("listState");
		
	}

	/** 
	 * Called when resuming an activity; this will also be called if the activity is 
	 * first started
	 */

	@Override
	protected void onResume() {
		super.onResume();		

		// Restore previous list scroll state
		if (listState != null) {
			// Applied once, then cleared so later resumes keep the user's scroll position.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
        LifecycleHelper.onResume(this);
       
	}

    /**
     * Called when the activity is being retained across a configuration change.
     */
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        
        // Set just before the instance is retained across a configuration change; cleared again in
        // onPause.
        retainingConfiguration = true;

        return super.onRetainNonConfigurationInstance();
    }
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keys written here match the ones onCreate and onRestoreInstanceState read back.
		super.onSaveInstanceState(savedInstanceState);
		
		// Save list state so we can restore it later
		listState = getListView().onSaveInstanceState();
		
		savedInstanceState.putParcelable("listState", listState);
		
		// Save track info
        if (trackInfoItem != null) {
            // Written only while an item is set; onCreate treats its presence as a fetch in
            // progress.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
		    
	        View view = trackInfoView.findViewById(R.id.scrollview);
	        if (view != null) {
	            // The scroll offset is read from the live dialog view; the stored value is reused
	            // only when the dialog is not showing.
	            trackInfoScrollY = view.getScrollY();
	            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
		}
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
 
        // Save refresh icon status
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressIndicatorShowing);
        // Refresh and expandability flags are saved so onCreate can skip recomputing them.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        // Save status text
        savedInstanceState.putString("StatusText", statusText);
        
	}

	@Override
	protected void onStart() {

		// Binds both services once and registers each receiver that is not already registered,
		// then refreshes the seek bar.
		super.onStart();

        LifecycleHelper.onStart(this);

		ShareHelper.updateActionBar(getSupportActionBar(), themeId);
		
        playerType = PodcastPreferences.getPlayerType(this);

        // If service not already running, bind it now.
		if (!serviceConnected && !serviceBinding) {
			// Set before binding, so a second onStart before the connection arrives does not bind
			// again.
			serviceBinding = true;
			// Start the audio service now
			Intent intent = new Intent("quadafen.music.classic.audio.action.START", null, this, AudioService.class);
			intent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
			// The service is bound with BIND_AUTO_CREATE so it is created if it is not running.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			// The cache service is bound in the same block and unbound together with the player in
			// onStop.
			bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
		}

		// Register receiver for audio playback events (we listen for broadcasts
		// from service, which will inform UI elements of background service state changes)
		if (audioServiceReceiver == null) {
			// The audio receiver listens for state, text, position, track and error broadcasts in
			// the default category.
			IntentFilter theFilter = new IntentFilter(
					"quadafen.music.classic.broadcast.STATE_CHANGED");
			theFilter
					.addAction("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			theFilter.addAction("quadafen.music.classic.broadcast.POSITION_CHANGED");
			theFilter.addAction("quadafen.music.classic.broadcast.TRACK_CHANGED");
			theFilter.addAction("quadafen.music.classic.broadcast.ERROR");
			theFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio66936$AudioServiceReceiver(
					this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, theFilter);
			}
		}

		// Register receiver for audio cache events
		if (audioCacheServiceReceiver == null) {
			IntentFilter theFilter = new IntentFilter("quadafen.music.classic.AudioCache.broadcast.STATUS_CHANGE");
			theFilter.addAction("quadafen.music.classic.AudioCache.broadcast.DOWNLOADING");
			theFilter.addAction("quadafen.music.classic.AudioCache.broadcast.DOWNLOADED");
			theFilter.addAction("quadafen.music.classic.AudioCache.broadcast.ALREADY_IN_CACHE");
			theFilter.addAction("quadafen.music.classic.AudioCache.broadcast.DELETED");
			theFilter.addAction("quadafen.music.classic.AudioCache.broadcast.ERROR");
			theFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new Audio66936$AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, theFilter);
		}

		// Start ringtone receiver
		if (ringtoneReceiver == null) {
			IntentFilter theFilter = new IntentFilter(
					"quadafen.music.classic.SetRingtoneService.RINGTONE_SET");
			theFilter.addAction("quadafen.music.classic.SetRingtoneService.ERROR");
			theFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio66936$SetRingtoneReceiver(
					this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, theFilter);
			}
		}
		
		// Start playlist manager receiver
	    if (playlistManagerReceiver == null) {
	        IntentFilter theFilter;
            
            theFilter = new IntentFilter("quadafen.music.classic.Audio66936.PlaylistManager.broadcast.PLAYLIST_LOADED");
            theFilter.addAction("quadafen.music.classic.Audio66936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            theFilter.addAction("quadafen.music.classic.Audio66936.PlaylistManager.broadcast.PLAYLIST_SAVED");
            theFilter.addAction("quadafen.music.classic.Audio66936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            theFilter.addAction("quadafen.music.classic.Audio66936.PlaylistManager.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio66936$PlaylistManagerReceiver(
                    this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, theFilter);
            } 	    
	    }
		
		// Update UI
		updateSeekBar();

	}
	
	@Override
	protected void onStop() {
		
		// Saves an expandable playlist unless the manager is already busy, cancels the cache task,
		// unbinds both services, unregisters all receivers and drops cached views.
		super.onStop();
		
		// Save expanded playlist state
		if (playlistExpandable) {
			if (!Audio66936_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        
        // Unbind and clear state
        if (serviceConnected) {
            // Both connections are unbound only when the player service reports connected.
            unbindService(playerConnection);
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
			serviceConnected = false;
			serviceBinding = false;
		}
        
        // Unregister the audio service status broadcast receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		 
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		 
		// Cleanup ringtone receiver
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		} 
		// Cleanup playlist manager receiver
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		} 
		
		// Clear UI fields
        trackTitleView = null;
        // With the bar dropped, position broadcasts are ignored until updateSeekBar looks it up
        // again.
        seekBar = null;
        
        // Also clears any pending spinner request.
        hideProgressIndicator();
        
        LifecycleHelper.onStop(this);
        
	}
	
    @Override
    protected void onUserLeaveHint() {
        AudioService temp = this.audioService; 
    }

	/**
	 * Builds the share text: title, album "A", artist "R", year "Y" gives "title (A, R, Y)"; only
	 * year gives "title (Y)"; no extras gives the title; no title gives the URI. Shoutcast items
	 * append the URI after a space.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {

		// Get now playing text 
		String nowPlayingText = "";
		if (audioItem != null) {
		    
            String trackTitle = audioItem.getTitle();
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
			    
				String trackAlbum = audioItem.getAlbum();
				String trackArtist = audioItem.getArtist();
				String trackYear = audioItem.getYear();
	
				boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
				boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
				boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));
				
				// If more information is available, use it
				if (hasAlbum || hasArtist || hasYear) {
	                nowPlayingText = trackTitle;
					nowPlayingText += " (";
					if (hasAlbum) {
					    nowPlayingText += trackAlbum;
						if (hasArtist) {
							nowPlayingText += ", " + trackArtist;
						}
						if (hasYear) {
							nowPlayingText += ", " + trackYear;
						}
					} else if (hasArtist) {
						nowPlayingText += trackArtist;
						if (hasYear) {
							nowPlayingText += ", " + trackYear;
						}
					} else if (hasYear) {
						nowPlayingText += trackYear;
					}
					nowPlayingText += ")";
				} else {
				    nowPlayingText = trackTitle;
				}
				
				// If it is a shoutcast track, add its URI to the text
				if (audioItem.isShoutcast()) {
				    if (nowPlayingText.length() > 0) nowPlayingText = nowPlayingText + " ";
					nowPlayingText += audioItem.getUri();
				}
            } else {
                // Title not found; if there is a URI, use it
                String uri = audioItem.getUri();
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = audioItem.getUri();
                }
			}
		}
    
        // Even an empty text is wrapped in the listening-to string.
        return getString(R.string.listening_to, nowPlayingText); 
	}

	/**
	 * The view is looked up lazily and cached.
	 */
	void setCurrentTime(String time) {
        
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
	}
    
	final void setTrackTitle(String trackTitle) {
        // statusText is updated before the view, so the saved state and the receivers' placeholder
        // checks see the text even when the view is missing.
        statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
		}
    }
    
	final void expandPlaylist() {
		// Asks the playlist manager to expand the track resources and save the result; the reply
		// arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner stays until the
		// receiver hides it.
		Intent intent = new Intent("quadafen.music.classic.Audio66936.PlaylistManager.action.EXPAND", null,
				  getApplicationContext(), Audio66936_PlaylistManager.class);
				  
		// Build a new playlist to be expanded by the playlist manager
		Playlist playlist = new PlaylistExpander(this)
			.setId("Audio66936/playlist_483263_499528_66936")
			.setSource(PlaylistSource.AUTOMATIC)
			.setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode())
			.setOwner(this.getClass().getName())
			.build();
		// The playlist is built without tracks; the manager gets the resource ids in extras.
		if (playlist != null) {
			// Hand the playlist to the playlist manager and ask it to expand it
			Audio66936_PlaylistManager.setCurrentPlaylist(playlist);
			// The empty playlist goes to the manager's static slot before the service starts, and
			// the resource ids tell it what to expand.
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66936_track_files);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66936_track_titles);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66936_track_descriptions);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66936_track_types);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66936_playlist.json");
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			showProgressIndicator();
		} else {
		    Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			// Update the list contents
			ListView listView = getListView();
			refreshList(listView);
		}
	}
	
	final RepeatMode getRepeatMode() {
        
        RepeatMode mode = null; 
        // The mode comes from the shared preferences file, default OFF; valueOf throws for a
        // stored name that is no RepeatMode constant.
        SharedPreferences settings = getSharedPreferences("quadafen.music.classic.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }        
        // The fallbacks to the playlist, then the service, then OFF are used only when no mode was
        // read.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        
        return mode;
	}
    
    final PlayOrder getShuffleMode() {
        
        PlayOrder mode = null; 
        // Same lookup as the repeat mode, under PLAYLIST_MODE with SEQUENTIAL as default.
        SharedPreferences settings = getSharedPreferences("quadafen.music.classic.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlayOrder();
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }
        
        return mode;
    }
    
    /**
     * Saves the current list item state data
     */
    private void savePlaylistState() {
		
	    // Save current index and location within the ListView
		int index = getListView().getFirstVisiblePosition();
		// The top offset of the first visible row, 0 when the list is empty; first visible row 12
		// scrolled 30 pixels up saves (12, -30), which refreshList replays with
		// setSelectionFromTop.
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

        // These activity-private preferences are separate from the shared file that holds the
        // modes.
        SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
		if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
		        editor.putInt("listIndex", index);
		        editor.putInt("listTop", top);
		        // Save playlist state if available
		        if (playlist != null) {
		            // The player state and current track are stored only when a playlist exists.
		            editor.putString("playerState", playlist.getPlayerState().name());
		            editor.putInt("currentTrack", playlist.getCurrentIndex());
		        }
		        // commit writes synchronously before the method returns.
		        editor.commit();
		    }
		}
    
    }
    
    final boolean isPlayingPlaylist() {
        // True only when the service is bound, a local playlist exists, and the service's playlist
        // is the same playlist.
        return ((audioService != null)  
            && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean hasTelephony() {

		// A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
		// returns false.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

	}
    
    /**
     * Constructs the share intent for the action item.
     */
    
    private Intent createShareIntent() {
        // Prefers the service's now-playing text unless it is the no-track placeholder, appends a
        // shoutcast URI, else uses the local current item, else the application name.
        String shareText = "";
        
        // Get now playing text 
        if ((audioService != null) && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                shareText = getString(R.string.listening_to, trackTitle);
            } 
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                // Add the shoutcast URI if available
                if (audioItem.isShoutcast()) {
                    if (shareText.length() > 0) shareText = shareText + " ";
                    shareText += audioItem.getUri();
                } 
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // A current index of -1 means nothing is selected, so this fallback is skipped.
            shareText = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ShareHelper.getAppName(this, themeId));
        }
        
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    
    /**
     * Asks the manager to load the saved JSON playlist; the reply arrives as PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, on which the receiver expands instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
		// Start intent to load the saved playlist
		Intent intent = new Intent("quadafen.music.classic.Audio66936.PlaylistManager.action.LOAD", null,
		  this, Audio66936_PlaylistManager.class);
		// The reply is delivered on the main thread after this method returns, so setting the flag
		// after startService still comes first.
		intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66936_playlist.json");
		intent.putExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);	
		// The list and the first track are set up once the loaded playlist arrives
		needsStartupRefresh = true;
    }

	/**
	 * Moves the local cursor, hands the playlist to the service and sends a play intent with the
	 * index; the adapter must exist, since the item is read from it by the same index.
	 */
	void playTrack(int index) {
        
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
		if (audioItem != null) {
            if (audioService != null) {
                
                audioService.setPlaylist(playlist);
                audioService.saveState();
                audioService.setAutoResume(false);
                
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this,
                    audioService.getClass());                
                intent.putExtra("quadafen.music.classic.extra.TRACK_INDEX", index);
                startService(intent);
                
                // Dropping the cached title view makes the next updateSeekBar set the title from
                // the service's now-playing text.
                trackTitleView = null;
                // If the service is not connected yet, it is bound using the same play intent.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    // Update UI
                    updateSeekBar();
                }
            }
        }
	}
    	
    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position.
     */
    void refreshList(ListView listView) {

    	if (listView != null) {
        	if (getListAdapter() == null) {
    	    	setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio66936));
        	} else {
        		// If list has already changed, just refresh data
        		PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
        		if (listAdapter != null) {
        			listAdapter.setPlaylist(playlist);
        		}
        	}
    		
        	// Restore previous list position
            SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
    		if (settings != null) {
    		    int listIndex = settings.getInt("listIndex", 0);
    		    int listTop = settings.getInt("listTop", 0);
    			getListView().setSelectionFromTop(listIndex, listTop);
    		}        	
            
            // If we specified that we needed to refresh the list, 
            // and if we were previously playing a playlist, start it now
            if (needsStartupRefresh && (playlist != null) && (audioService != null)) {
                
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Starts from the first track when the service is idle, or stopped on a different
                // playlist; a stopped service on the same playlist is left alone. The flag is
                // cleared so this happens once.
                if (audioService.isIdle() || (audioService.isStopped() && !samePlaylist)) {
                    // Start playing the playlist immediately
                    playTrack(0);
                }
                
                needsStartupRefresh = false;
            }
    	}
    }

	/**
	 * Applies the mode to the service, the local playlist and the indicator, stores it, and shows
	 * a toast only for non-empty text; menu callers pass null.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String modeText) {
        
        if (audioService != null)  {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        
        // Save the current mode in preferences
        SharedPreferences settings = getSharedPreferences("quadafen.music.classic.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((modeText != null) && (modeText.length() > 0)) {
            showToast(modeText);
        }
        
	}
    
    /** 
     * Hands the current playlist to the playlist manager and asks it to save it.
     */
    
    final void savePlaylist() {
        
        // The playlist is handed over through the manager's static slot; the intent carries only
        // the file name.
        Intent intent = new Intent("quadafen.music.classic.Audio66936.PlaylistManager.action.SAVE", null, this, Audio66936_PlaylistManager.class);
        intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66936_playlist.json");
        Audio66936_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }
    
	/**
	 * Checks external storage, the playlist, the index, live streams and telephony for type 1,
	 * toasting and returning at the first failure, then starts SetRingtoneService with the item,
	 * playlist id and type.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {
		
		// Return some kind of message if not mounted
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Get the selected track
		AudioItem audioItem = null;
		if (playlist.isValidIndex(itemIndex)) {
			audioItem = playlist.getItem(itemIndex);
		}
		if (audioItem != null) {

			// Check for live stream
			if (audioItem.getType().isLiveStream()) {
				Toast.makeText(
						this,
						getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
				return;
			}
			
			// A ringtone needs telephony
			if (!hasTelephony() && (ringtoneType == 1)) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Start the set ringtone service
			Intent intent = new Intent(this,
					SetRingtoneService.class);
			intent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
			intent.putExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
			
		} else {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

	}

	/**
	 * Only types 1, 2 and 4 have names; any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		String ringtoneTypeName;
		
		switch(ringtoneType) {
		case 1:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case 2:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case 4:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeName;
	}
    
    private void setShuffleMode(PlayOrder newMode, String toastText) {
        
        // The local playlist is reshuffled every time shuffle is chosen.
        if (playlist != null) {
            playlist.setPlayOrder(newMode);
            if (newMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        AudioService audioService = this.audioService;
        Playlist playingList = (audioService != null) ? audioService.getPlaylist() : null;
        if (playingList != null) {
            playingList.setPlayOrder(newMode);
            if (newMode == PlayOrder.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no local playlist or its
                // order differs from the local one.
                boolean forceShuffle = ((playlist == null) || (!playingList.hasSameOrder(playlist))); 
                if (forceShuffle) {
                    playingList.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator(newMode);
        
        // Save the current mode in preferences
        SharedPreferences settings = getSharedPreferences("quadafen.music.classic.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        
        // Show toast if we have some
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
        
    }
    
    /**
     * One Toast is reused, so quick taps replace its text instead of queueing new toasts.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }
    
    /**
     * With the refresh item present the spinner is shown at once and no request is pending;
     * otherwise the request is recorded for onCreateOptionsMenu.
     */
    final void showProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressIndicatorShowing = false;
        } else {
            progressIndicatorShowing = true;
        }
    }
    
    /**
     * The pending request is cleared even when no item exists.
     */
    final void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressIndicatorShowing = false;
    }
    
    void updatePlayPauseButtons(boolean started) {
    	
    	// The pause button shows only when playback has started and the service plays this
    	// playlist; the play button shows in every other case.
    	boolean isShowingPlaylist = ((started) && (isPlayingPlaylist()));
    	
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
	        if (isShowingPlaylist) {
	        	playButton.setVisibility(View.GONE);
	        } else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
	        if (isShowingPlaylist) {
	        	pauseButton.setVisibility(View.VISIBLE);
	        } else {
	        	pauseButton.setVisibility(View.GONE);
	        }
		}
    	
    }

    /**
     * Each mode has its own drawable; any unlisted mode shows the off image.
     */
    private void updateRepeatIndicator(RepeatMode newMode) {
	  
        Drawable drawable;
        
        // Update the indicator
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // Update the appearance
            switch (newMode)
            {
            case OFF:
                // Replace with off image
                drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
                imageView.setImageDrawable(drawable);
        	    break;
            case ONE_TRACK:
                // Replace with repeat single image
                drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
                imageView.setImageDrawable(drawable);
            	break;
            case ALL_TRACKS:
                // Replace with repeat all image
                drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
                imageView.setImageDrawable(drawable);
        	    break;

            default:
                // Replace with off image
                drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
                imageView.setImageDrawable(drawable);
        	    break;
           }
        } 
    }

    /**
     * Updates the display of the seek bar at the bottom of the screen.
     */

    final void updateSeekBar() {

        // Looked up on every call, which restores the field cleared in onStop.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
	    	// Set seek bar to show current position in audio file
	         if ((audioService != null) && isPlayingPlaylist()) {
	        	 
	        	 // The bar is enabled only while the service plays this playlist.
	        	 seekBar.setEnabled(true);
	        	 
	        	 // The bar's maximum is the track duration, so progress values are positions in
	        	 // the same units.
	        	 if (audioService.hasTrack()) {
	        		  
	        	     // Setup the seek bar
	        	     seekBar.setMax(audioService
	        	         .getDuration());

	        	     // The title is taken from the service only when the cached title view was
	        	     // dropped, as playTrack does.
	        	     if (trackTitleView == null) {
	        	         setTrackTitle(audioService.getNowPlayingText());
	        	     }

	        	     int seekPosition = audioService.getPosition();
	        	     // -1 means the position is unknown, so the bar and time show zero.
	        	     if (seekPosition != -1) {
	        	         seekBar.setProgress(seekPosition);
	        	         setCurrentTime(TimeFormatter
	        	                         .format(seekPosition));
	        	     } else {
	        	         seekBar.setProgress(0);
	        	         setCurrentTime("0:00");
	        	     }
 
	        	     int duration = audioService.getDuration();
	        	     // -1 means the duration is unknown, so the total shows 0:00.
	        	     if (duration != -1) { 
	        	         setTotalTime(TimeFormatter.format(duration));
	        	     }
	        	     else {
	        	         setTotalTime("0:00");                    
	        	     }
	        	     
	        	     // Update now playing progress after 1 second
	        	     if (audioService.isPlaying()) {
	        	         // Schedules one progress refresh a second later, only while playing.
	        	         seekBar.postDelayed(progressRunnable, 1000L);
	        	     }
	             } else {
	                 seekBar.setProgress(0);
	             }
	        	 
	        	 // Setup the listener
	             SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBarListener4(this);
	             
	             // A new listener replaces the old one on every call.
	             seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
	             updatePlayPauseButtons(audioService.isPlaying());
	        	 
	         } else {
	             // Disabled while the service plays another playlist or is not bound.
	             seekBar.setEnabled(false);
	         }
    	}
    }
   
	
    /**
     * The view is looked up lazily and cached.
     */
    private void setTotalTime(String time) {
        
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);    
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Each order has its own drawable; any unlisted order shows the off image.
     */
    private void updateShuffleIndicator(PlayOrder playOrder) {
		
        Drawable drawable;
		
		// Update the indicator
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// Update the appearance
			switch (playOrder)
			{
		    case SEQUENTIAL:
		    	// Replace with shuffle off image
		        drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
			    imageView.setImageDrawable(drawable);
				break;
		    case SHUFFLE:
		    	// Replace with shuffle on image
		        drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_on);
			    imageView.setImageDrawable(drawable);
				break;
            default:
                // Replace with shuffle off image
                drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
                imageView.setImageDrawable(drawable);
	    	    break;
			}
		} 
	}
    
    /**
     * Updates the shuffle and repeat indicators from the saved modes.
     */
    final void updateModeIndicators() {
        // Both indicators follow the stored modes, not the playlist's own settings.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    /**
     * Resets the seek bar and the current time to the start.
     */
    final void resetSeekBar() {
        // Looks the bar up if onStop dropped it; the time is reset even when no bar exists.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * Stops blinking the current time and shows it again.
     */
    final void stopTimeBlink() {
        // Acts only once the time view is known; making it visible undoes a blink that may have
        // left it hidden.
        if (trackProgressTimer != null && timeCurrentView != null) {
            trackProgressTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Starts blinking the current time.
     */
    final void startTimeBlink() {
        if (trackProgressTimer != null) {
            trackProgressTimer.start();
        }
    }
    
    /**
     * Starts the cache refresh task, which brings the cache states of the tracks up to date.
     */
    final void refreshCacheState() {
        // A new task is created on each call and the field keeps only the latest; the activity is
        // set before execute so the task can reach it.
        backgroundTask = new CacheSyncTaskV2();
        backgroundTask.activity = this;
        backgroundTask.execute();
    }
    
    /**
     * Returns whether the given URI has a cached file.
     */
    final boolean isCached(String uri) {
        // False when the cache service is unbound or the URI is null or empty; otherwise checks
        // whether the service's final path exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFinalPath(uri)).exists();
    }
    
    /**
     * Hands a newly loaded or expanded playlist to the audio service, keeping
     * the current track if it is still on the new playlist.
     */
    final void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already has a different playlist with another identity, it is left
        // alone. Otherwise the current track is kept: the service list's index stays if that slot
        // still holds the playing item, else the item is searched in the new list by item and then
        // by URI. Example: the playing item's slot no longer matches and the item sits at index 5
        // of the new list, so index 5 becomes current.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Compares against the playlist field, which the playlist-manager receiver sets to
                // the new playlist before calling this.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep track index the same if current track is on refreshed playlist
                    int newCurrentTrack = audioServicePlaylist.getCurrentIndex();
                    if ((newCurrentTrack == -1)
                            || (!AudioItem.isSameItem(audioServicePlaylist.getItem(newCurrentTrack), audioService.getCurrentItem()))) {
                        // Track no longer at expected position, search for it on the new list
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newCurrentTrack = newPlaylist.indexOf(currentItem);
                            if (newCurrentTrack == -1) {
                                newCurrentTrack = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            newCurrentTrack = -1;
                        }
                    }
                    // An index not valid on the new list, such as -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newCurrentTrack)) {
                        newPlaylist.setCurrentIndex(newCurrentTrack);
                    }
                }
                // The new playlist takes on the service's player state before it is handed over.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Handed over and saved both when the service had no playlist and after the track was
            // matched.
            audioService.setPlaylist(newPlaylist);
            audioService.saveState();
        }
    }
}
