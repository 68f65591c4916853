/*
 * Shows a playlist defined by resource arrays as a list with music controls, and steers a bound
 * AudioService by sending it start-service intents for play, pause, stop and track changes. The
 * playlist either comes straight from the arrays or, when expandable, from
 * Audio66963_PlaylistManager. The manager's load and expand broadcasts replace the playlist field
 * and sync it into the service through syncServicePlaylist. onStart binds the audio and cache
 * services and registers three receivers that push service and manager state back into the seek
 * bar, time labels, title and buttons; onStop undoes all of this and saves the playlist. Shuffle
 * and repeat modes live in shared preferences and are read back on each use, and a per-row context
 * menu offers track info, sound and share entries, with its handler also covering playback and
 * cache groups.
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

public class Audio66963 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * This id is given to each playlist built here; the playlist's id later serves as the asset
	 * folder for track info and as the folder passed to the ringtone service.
	 */
	private static final String PLAYLIST_ID = "Audio66963/playlist_483263_499528_66963";
	/**
	 * One file name is shared by the manager's load, expand and save requests.
	 */
	private static final String FILENAME_PLAYLIST = "Audio66963_playlist.json";
	/**
	 * This preference file holds the shuffle and repeat modes; the list position goes to the
	 * activity's own getPreferences file instead.
	 */
	private static final String FILENAME_SETTINGS = "quadafen.music.classic.AudioActivity";

	/**
	 * Sentinel telling onCreate that themeId still has to be looked up.
	 */
	private static final int NOT_THEMED            = -1;
	
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
	
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_GETTING_TRACKINFO = 3;
    
    /**
     * The context menu group id chooses the action, and each item's id carries the list row
     * position, which becomes a playlist index by adding positionOffset.
     */
    private static final int CMENU_GROUP_RINGTONE = 1;
    private static final int CMENU_GROUP_NOTIFICATION = 2;
    private static final int CMENU_GROUP_ALARM = 3;
    private static final int CMENU_GROUP_SHARE = 4;
    private static final int CMENU_GROUP_TRACK_INFO = 6;
    
    private static final int CMENU_GROUP_FORCE_DOWNLOAD = 11;
    private static final int CMENU_GROUP_DOWNLOAD_TO_CACHE = 12;
    private static final int CMENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CMENU_GROUT_PLAY_TRACK = 14;
    private static final int CMENU_GROUP_RESUME_TRACK = 15;
    private static final int CMENU_GROUP_PAUSE_TRACK = 16;
    private static final int CMENU_GROUP_STOP_TRACK = 17;
    private static final int CMENU_GROUP_RESET_TRACK = 18;
    private static final int CMENU_GROUP_DELETE_FROM_CACHE = 19;
    
    /**
     * Both keys store an enum's name(), which getPlaylistMode and getRepeatMode read back with
     * valueOf.
     */
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    
    private static HomeAsUpPolicy sActionBarStyler = new HomeAsUpPolicy();
    int themeId = NOT_THEMED;
    
    private StreamMode playerType = StreamMode.STREAM;
    
    /**
     * One Toast is reused, so repeated mode toggles replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Track details for the track info dialog: a null or empty value hides its section, and all of
     * them are saved and restored with the instance state.
     */
    String trackInfoTitle,
           trackInfoAlbum,
   		   trackInfoArtist,
   		   trackInfoYear,
   		   trackInfoShoutcast,
   		   trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown and
     * saved only when non-null, so on recreation its presence marks a fetch that was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, cancelled in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    
    /**
     * List view state held from onRestoreInstanceState until onResume applies it.
     */
    private Parcelable listState;

    AudioService audioService;
    private Audio66963$AudioServiceReceiver audioServiceReceiver;
    /**
     * bindRequested stops onStart from binding again while serviceConnected is still false; onStop
     * resets both only when serviceConnected is true.
     */
    boolean serviceConnected = false;
    private boolean bindRequested = false;

    private Audio66963$SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags gate both the context menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    private Audio66963$PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the latest CacheRefreshTask4 started by refreshCacheState, so onStop can cancel it.
     */
    private CacheRefreshTask4 playlistLoadTask;
    /**
     * True when the resource track arrays need the playlist manager to expand them. It chooses the
     * load path in onCreate, enables reloading in onRestart and enables saving in onStop.
     */
    private boolean playlistExpandable;

    private boolean configurationChanging;

    TextView timeCurrentView;
    private TextView timeTotalView;
    
	/**
	 * Seek bar for controlling track progress.
	 */
	SeekBar seekBar;
	/**
	 * Drives the blinking of the current time while playback is paused, through start and stop.
	 */
	ProgressHandler progressTimer = new ProgressHandler(new BlinkRunnableAlt(this));
	/**
	 * Polls the service once a second while it plays this playlist; a position of -1 leaves the
	 * seek bar and label as they were.
	 */
	Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					if (seekBar != null) {
						seekBar.setProgress(position);
					}
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			if (seekBar != null && audioService != null &&
					audioService.isPlaying() && 
					isPlayingThisPlaylist()) {
				// It reschedules itself only while this playlist is playing, so pausing, stopping
				// or switching playlists ends the polling loop without an explicit cancel.
				seekBar.postDelayed(this, 1000);
			}
		}
	};
	
	/**
	 * When true, the next refreshList call may start track 0 if the service has played nothing
	 * yet, or is stopped on another playlist. It is cleared after one use.
	 */
	boolean pendingListScroll;
	
    /**
     * Display rotation recorded in onCreate; it stays -1 until then.
     */
    private int displayRotation = -1;
	
	boolean dialogShown = false;
	
	/**
	 * Posts track info results from onPrepareDialog, so they run after that method returns.
	 */
	private final Handler uiHandler = new Handler();
    
	private ServiceConnection audioConnection = new PlaybackServiceConnectionAlt(this);
	
    AudioCacheService audioCacheService;
    boolean audioCacheBound;
    private ServiceConnection cacheConnection = new CacheServiceConnectionAlt2(this);
    
    Playlist playlist;
	Audio66963_PlaylistManager refreshTask;
	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu runs; progressPending records a
	 * progress request made before that, and onCreateOptionsMenu applies it.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from the bundle.
	 */
	private boolean needRefreshAction;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Cached title view. playTrack and onStop set it to null so it is looked up again, and
	 * refreshPlaybackUi sets the title only while it is null.
	 */
	private TextView trackTitleView;

	/**
	 * The last title passed to setTrackTitle, saved in the bundle; the receivers compare it with
	 * the no-track string to decide whether to blank the title.
	 */
	String statusText;

	/**
	 * Added to list row positions to get playlist indices, and subtracted again when scrolling to
	 * a playlist index.
	 */
	private int positionOffset;

    /**
     * Builds share text for an item: the title, then the artist, album and year present (the year
     * is held in genre), joined by commas inside brackets. For example, title Air, artist Bach, no
     * album and year 1723 give Air (Bach, 1723).
     */
    private String buildListeningText(AudioItem item) {
		String text = "";
		
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist(), album = item.getAlbum(), genre = item.getYear();
				boolean haveArtist = artist != null && artist.length() > 0,
						haveAlbum = album != null && album.length() > 0,
						haveGenre = genre != null && genre.length() > 0;
				if (haveArtist || haveAlbum || haveGenre) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveGenre) {
							text += ", " + genre;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveGenre) {
							text += ", " + genre;
						}
					} else if (haveGenre) {
						text += genre;
					}
					text += ")";
				}
				// Shoutcast items also get their URI appended after a space.
				if (item.isShoutcast()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			} else {
				// Without a title the URI is used, or an empty string when the URI is missing too.
				text = item.getUri();
				if (text == null || text.length() == 0) {
					text = "";
				}
			}
		}
		// The result is always wrapped in listening_to, so a null item still yields that string
		// with empty text.
		return getString(R.string.listening_to, text);
	}
    
	/**
	 * Sends a track to SetRingtoneService as ringtone, notification or alarm sound after checks in
	 * this order: external storage mounted, playlist present, index valid, not a live stream, and
	 * for ringtones a phone radio. Each failed check shows a toast instead. ringtoneType must be
	 * one of the three RingtoneManager types, or getSoundTypeName throws.
	 */
	private void setRingtoneOrSound(int index, int ringtoneType) {
		String status = Environment.getExternalStorageState(); 
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						// Display error message saying live streams not supported.
						Toast.makeText(this, 
									   getString(R.string.unable_to_set_live_stream,
												 getSoundTypeName(ringtoneType)),
									   Toast.LENGTH_LONG)
									   .show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Display error message saying a phone connection is required to set ringtone.
						Toast.makeText(this, 
									   R.string.unable_to_set_ringtone_on_wifi, 
									   Toast.LENGTH_LONG).show();
					} else {
						// Set ringtone on SDCard.
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The service receives the item, the playlist id as its folder and the
						// sound type; its outcome comes back as RINGTONE_SET or ERROR broadcasts.
						intent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
						intent.putExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					// Display error message saying selected item could not be obtained.
					Toast.makeText(this, 
								   R.string.error_could_not_get_selected_item, 
								   Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, 
						   	   R.string.error_no_playlist, 
						   	   Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, 
						   getString(R.string.unable_to_set_no_external_storage,
								     getSoundTypeName(ringtoneType)),
						   Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis through; the
	 * result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("quadafen.music.classic.Audio66963.PlaylistManager.action.LOAD",
								   null, this, Audio66963_PlaylistManager.class);
		intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		intent.putExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}
	
	/**
	 * Shows the current playlist by creating the adapter once and afterwards only swapping its
	 * playlist, then restores the saved scroll position. An existing adapter is cast to
	 * PlaylistAdapter.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio66963));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the row and pixel offset written by saveListPosition; with no saved values
			// it selects row 0 at offset 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0),
					top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// One-time auto-start: track 0 plays if the service is idle, or if it is stopped on a
			// different playlist.
			if (pendingListScroll && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || 
					(audioService.isStopped() && !isCurrentPlaylist)) {
					playTrack(0);
				}
				// This is cleared only once both the playlist and the service exist, so a call
				// made before the service is bound leaves the request pending for a later call.
				pendingListScroll = false;
			}
		}
	}

	// Merges the service's playlist state into the given playlist and hands it to the service.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// When the service has no playlist, the new one is handed over unchanged.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The receivers assign the field before calling, so playlist and newPlaylist are
				// then the same object. When the service's playlist equals it, no index needs
				// mapping and only the player state is copied.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A different playlist in the service is left alone, and the method returns
					// without handing anything to the service.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist.
					int currIdx = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while it still points at the item being
					// played; otherwise the item is looked up by identity, then by URI. For
					// example, if index 3 holds another item and the playing track sits at 5 in
					// the new list, the result is 5.
					if (currIdx == -1 || 
						!AudioItem.isSameItem(servicePlaylist.getItem(currIdx), 
											  audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currIdx = newPlaylist.indexOf(item);
							if (currIdx == -1) {
								currIdx = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							currIdx = -1;
						}
					}
					// An index of -1 (no current item, or not found) keeps whatever current index
					// the new playlist already has.
					if (newPlaylist.isValidIndex(currIdx)) {
						newPlaylist.setCurrentIndex(currIdx);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.saveState();
		}
	}
	
	private void updateShuffleIndicator(PlayOrder mode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch(mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	/**
	 * Applies the play order to the activity's playlist and to the service's, shuffling each one
	 * for SHUFFLE. It then updates the indicator, stores the mode and toasts when text is given.
	 */
	private void setPlaylistMode(PlayOrder mode, String toastText) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(mode);
			// The service's playlist is reshuffled only when its order differs from the activity's
			// freshly shuffled one, so a playlist already in that order is not shuffled a second
			// time.
			if (mode == PlayOrder.SHUFFLE &&
				(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(FILENAME_SETTINGS, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				// commit writes synchronously, so a getPlaylistMode call right after this sees the
				// new value.
				prefsEditor.putString(PREFS_SHUFFLE_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		
		// Menu selections pass null, so only taps on the indicator boxes show a toast.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch(mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	/**
	 * Repeat counterpart of setPlaylistMode: it sets the service, the playlist, the indicator and
	 * the preference, then shows an optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences(FILENAME_SETTINGS, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_REPEAT_MODE, mode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Empty text shows nothing; the Toast is created once with empty text and reused
			// afterwards.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * The pause button shows only when playing is true and the service holds this playlist; in
	 * every other case the play button shows, for example while another playlist plays.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A track counts as cached when the cache service is bound, the URI is non-empty and a file
	 * exists at the cache's final path for that URI.
	 */
	boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFinalPath(uri)).exists();
	}
	
	/**
	 * Starts a track: it marks the track current, hands the playlist to the service, disables
	 * auto-resume and sends the play action with the track index. Without a connection it also
	 * binds, using the same intent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The adapter's item at the same index is used, so adapter positions must match playlist
		// indices; without an item or a service nothing is sent.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.saveState();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
										this, audioService.getClass());
			intent.putExtra("quadafen.music.classic.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view lets refreshPlaybackUi set the new track's title.
			trackTitleView = null;
			
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	
	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}
	
	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String result;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}
	
	void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

    /**
     * statusText is recorded even when the view is not found yet, so it is still saved with the
     * instance state.
     */
    final void setTrackTitle(String title) {
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
    }

	/**
	 * Does nothing until setCurrentTime has looked up timeCurrentView; it then forces the label
	 * visible, whatever state the blinking left it in.
	 */
	void stopTimeBlinking() {
		if (progressTimer != null && timeCurrentView != null) {
			progressTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * Builds a playlist shell with the stored modes but no setTracks call, publishes it as the
     * manager's static current playlist, and sends EXPAND. The intent carries the resource array
     * ids of the track files, titles, descriptions and types and asks for a save after expanding.
     */
    final void expandPlaylist() {
		Intent intent = new Intent("quadafen.music.classic.Audio66963.PlaylistManager.action.EXPAND",
		 	  	   				   null, getApplicationContext(), Audio66963_PlaylistManager.class);
		Playlist list = new PlaylistExpander(this)
									.setId(PLAYLIST_ID)
									.setSource(PlaylistSource.AUTOMATIC)
									.setPlayOrder(getPlaylistMode())
									.setRepeatMode(getRepeatMode())
									.setOwner(getClass().getName())
									.build();
		if (list != null) {
		    Audio66963_PlaylistManager.setCurrentPlaylist(list);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66963_track_files);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66963_track_titles);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66963_track_descriptions);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66963_track_types);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
			startService(intent);
			// The spinner stays until the receiver hides it on PLAYLIST_EXPANDED or on an
			// ERROR_EXPANDING status.
			showRefreshProgress();
		} else {
			// If no playlist can be built, the list is still refreshed with the current playlist.
			Toast.makeText(this, 
						   R.string.unable_to_expand_playlist,
						   Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
    
    /**
     * The stored preference wins. valueOf never returns null, so the playlist, service and OFF
     * fallbacks apply only when no preferences object is returned. With nothing stored, the
     * default name gives OFF, and an unknown stored name makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
    	RepeatMode mode = null;
    	SharedPreferences publicPrefs = getSharedPreferences(FILENAME_SETTINGS, MODE_PRIVATE);
		if (publicPrefs != null) {
			String modeString = publicPrefs.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeString);
		}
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
    
    /**
     * Same lookup as getRepeatMode, for the shuffle order, defaulting to SEQUENTIAL.
     */
    final PlayOrder getPlaylistMode() {
    	PlayOrder mode = null;
    	SharedPreferences publicPrefs = getSharedPreferences(FILENAME_SETTINGS, MODE_PRIVATE);
		if (publicPrefs != null) {
			String modeString = publicPrefs.getString(PREFS_SHUFFLE_MODE, PlayOrder.SEQUENTIAL.name());
			mode = PlayOrder.valueOf(modeString);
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
     * Stores the first visible row and its top offset in pixels. For example, row 12 scrolled 30
     * px up is saved as 12 and -30, which refreshList passes to setSelectionFromTop. The
     * playlist's player state and current index are stored alongside.
     */
    private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition(),
		    top = 0;
		View v = getListView().getChildAt(0);
		top = (v == null) ? 0 : v.getTop();
	    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	    if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
	    }
    }
    
    /**
     * True whenever the service holds a playlist that isSamePlaylist matches, whatever the player
     * state; callers check playing or paused separately.
     */
    final boolean isPlayingThisPlaylist() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	void startTimeBlinking() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}
    
    /**
     * Only a reported PHONE_TYPE_NONE counts as having no phone; a missing TelephonyManager counts
     * as having one.
     */
    private boolean hasPhoneService() {
    	boolean hasService = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        	hasService = false;
        }
        return hasService;
    }

    /**
     * Share text, in order of priority: the service's now-playing text (skipped when it is the
     * no-track string) plus any Shoutcast URI, else the playlist's current item, else the app
     * name.
     */
    private Intent createShareIntent() {
        String text = "", title = "";
        Intent shareIntent = null;

        if (audioService != null && audioService.hasTrack()) {
	        title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
    		AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.isShoutcast()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += currentItem.getUri();
			}
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem current = playlist.getCurrentItem();
			text = buildListeningText(current);
        }
        // An empty text at this point falls back to listening_to with the app name.
        if (text.length() == 0) {
        	text = getString(R.string.listening_to, 
						 	 ShareHelper.getAppName(this, themeId));
        }

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        return shareIntent;
    }

    // Shows a progress bar in place of the refresh action.
    private void showRefreshProgress() {
    	if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
	    	progressPending = false;
    	} else {
    		// onCreateOptionsMenu applies this later, once refreshMenuItem exists.
    		progressPending = true;
    	}
    }

	/**
	 * Zeroes the seek bar and the time, looking the seek bar up again if onStop cleared it.
	 */
	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

    // Shows refresh action in place of progress bar.
    final void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
	    	refreshMenuItem.setActionView(null);
    	}
    	progressPending = false;
    }

    /**
     * Looks the seek bar up on every call, because onStop nulls it. The controls are enabled only
     * when the service holds this playlist; then max and progress come from the service, a
     * position or duration of -1 shows 0:00, and polling starts only while playing.
     */
    final void refreshPlaybackUi() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
					    setTrackTitle(audioService.getNowPlayingText());
					}
	
			    	int pos = audioService.getPosition();
			    	if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
			    	} else {
			    		seekBar.setProgress(0);
			    		setCurrentTime("0:00");
			    	}
			    	int du = audioService.getDuration();
			    	if (du != -1) {
			    		setTotalTime(TimeFormatter.format(du));
			    	} else {
			    		setTotalTime("0:00");
			    	}
			    	if (audioService.isPlaying()) {
			    		seekBar.postDelayed(progressRunnable, 1000);
			    	}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
			    updatePlayPauseButtons(audioService.isPlaying());
			} else {
    			seekBar.setEnabled(false);
			}
		}
    }
    
	/**
	 * The manager saves its static current playlist, so this one is published before SAVE is sent.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("quadafen.music.classic.Audio66963.PlaylistManager.action.SAVE",
				   	   			   null, this, Audio66963_PlaylistManager.class);
		intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		Audio66963_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * The indicators follow the stored preferences, not the playlist's own modes.
	 */
	void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Starts the cache refresh task, which brings the tracks' cache states in line with the
	 * cached files and the player and downloads the queued ones when online.
	 */
	void refreshCacheState() {
		// A new task is started on each call, and only the latest is kept for cancelling in
		// onStop.
		playlistLoadTask = new CacheRefreshTask4(this);
		playlistLoadTask.execute();
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int vid = v.getId();
			if (vid == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.saveState();
					Intent startService = new Intent(audioService.getPlayAction(),
												null, this,
												audioService.getClass());
					// The play button hands the playlist to the service and resumes at its current
					// index, or at 0 when there is no playlist.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					startService.putExtra("quadafen.music.classic.extra.TRACK_INDEX", index);
					startService.putExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
					startService(startService);
				}
			} else if (vid == R.id.pause) {
				if (audioService != null) {
					Intent pauseService = new Intent(audioService.getPauseAction(), 
													 null, this,
												 	 audioService.getClass());
					startService(pauseService);
				}
			} else if (vid == R.id.stop) {
				if (audioService != null) {
					Intent stopService = new Intent(audioService.getStopAction(), 
													null, this,
												 	audioService.getClass());
					startService(stopService);
				}
			} else if (vid == R.id.prev) {
				// When the service holds this playlist it changes track itself; otherwise only the
				// local current index moves and the list is redrawn, with no playback started.
				if (isPlayingThisPlaylist()) {
					Intent prevService = new Intent(audioService.getPreviousAction(), 
													null, this,
													audioService.getClass());
					startService(prevService);
				} else {
					if (playlist != null) {
						playlist.previous();
				 		BaseAdapter adapter = (BaseAdapter) getListAdapter();
				 		if (adapter != null) {
				 			adapter.notifyDataSetChanged();
				 		}
					} else {
						Toast.makeText(this, 
									   R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
				}
			} else if (vid == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextService = new Intent(audioService.getNextAction(), 
													null, this,
												 	audioService.getClass());
					startService(nextService);
				} else {
					if (playlist != null) {
						playlist.advance(TrackAdvanceReason.MANUAL);
				 		BaseAdapter adapter = (BaseAdapter) getListAdapter();
				 		if (adapter != null) {
				 			adapter.notifyDataSetChanged();
				 		}
					} else {
						Toast.makeText(this, 
									   R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
				}
		    } else if (vid == R.id.indicator_shuffle_box) {
				// Toggle shuffle mode
		    	if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
		    		// Any order other than SEQUENTIAL toggles back to sequential.
		    		setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		    	} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    	}
		    } else if (vid == R.id.indicator_repeat_box) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				RepeatMode mode = getRepeatMode();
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
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();
		if (index != -1) {
			// Item ids are the list positions set in onCreateContextMenu, and the offset turns
			// them into playlist indices; an id of -1 goes straight to the superclass.
			index += positionOffset;
			int groupId = item.getGroupId();
			switch (groupId) {
				case CMENU_GROUP_RINGTONE:
					if (ringtoneEnabled) {
						setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case CMENU_GROUP_NOTIFICATION:
					if (notificationEnabled) {
						setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case CMENU_GROUP_ALARM:
					if (alarmEnabled) {
						setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case CMENU_GROUP_SHARE:
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null) {
								String text = buildListeningText(item1);
				                if (text.length() == 0) {
				                	text = getString(R.string.listening_to, 
		                						 	 ShareHelper.getAppName(this, themeId));
				                }
								
				                sendIntent = new Intent(Intent.ACTION_SEND);
				                sendIntent.setType("text/plain");
				                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				                
							} else {
								Toast.makeText(this, 
										   	   R.string.error_could_not_get_selected_item, 
										   	   Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, 
									   	   R.string.error_no_playlist, 
									   	   Toast.LENGTH_LONG).show();
						}
		                if (sendIntent != null) {
			                startActivity(sendIntent);
		                }						
					}
					break;
				case CMENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							item1.getType().isLiveStream();
							// The info fetch itself starts in onPrepareDialog for
							// DIALOG_GETTING_TRACKINFO, which reads this field.
							pendingTrackInfoItem = item1; 
							showDialog(DIALOG_GETTING_TRACKINFO);
						}
					}
					break;
		 		case CMENU_GROUP_FORCE_DOWNLOAD:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						// Only cacheable items that are not live streams are downloaded. A bound
						// cache service is called directly; otherwise the cache service is started
						// with a DOWNLOAD intent carrying the URI and AUTOPLAY true.
						if (item2 != null && item2.isCacheable() && !item2.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.getUri(), false, true);
							} else {
								Intent intent = new Intent("quadafen.music.classic.AudioCache.action.DOWNLOAD",
											   	   			   null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("quadafen.music.classic.extra.FROM_URI", item2.getUri());
								intent.putExtra("quadafen.music.classic.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
		 		case CMENU_GROUP_DOWNLOAD_TO_CACHE:
					if (playlist != null) {
						AudioItem item3 = playlist.getItem(index);
						// Same as the forced download, except that the unbound path sends AUTOPLAY
						// false.
						if (item3 != null && item3.isCacheable() && !item3.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item3.getUri(), false, false);
							} else {
								Intent intent = new Intent("quadafen.music.classic.AudioCache.action.DOWNLOAD",
									   	   				   null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("quadafen.music.classic.extra.FROM_URI", item3.getUri());
								intent.putExtra("quadafen.music.classic.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
		    		break;
		 		case CMENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem item5 = playlist.getItem(index);
						if (item5 != null) {
							audioCacheService.cancelDownload(item5.getUri());
						}
					}
		    		break;
		 		// Play and resume both go through playTrack.
		 		case CMENU_GROUT_PLAY_TRACK:
		    		playTrack(index);
		    		break;
		 		case CMENU_GROUP_RESUME_TRACK:
		    		playTrack(index);
		    		break;
		 		case CMENU_GROUP_PAUSE_TRACK:
					// Pause and stop act only on the row that is the service's current track in
					// this playlist.
					if (audioService != null && playlist != null &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
						audioService.saveState();
						audioService.setAutoResume(false);
						Intent pauseService = new Intent(audioService.getPauseAction(), 
														 null, this,
														 audioService.getClass());
						startService(pauseService);
					}
		    		break;
		 		case CMENU_GROUP_STOP_TRACK:
					if (audioService != null && playlist != null &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
						audioService.saveState();
						audioService.setAutoResume(false);
						Intent stopService = new Intent(audioService.getStopAction(), 
														null, this,
													 	audioService.getClass());
						startService(stopService);
					}
		    		break;
		 		case CMENU_GROUP_RESET_TRACK:
					if (audioService != null && playlist != null) {
			    		boolean updateUi = false;
						// For the current track, playback seeks to 0 and the stored progress is
						// cleared. For any other row only the stored progress is cleared, which
						// needs the cache service. The list is redrawn only when something
						// changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.saveState();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(index), 0);
							}
							updateUi = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(index), 0);
								updateUi = true;
							}
						}
						if (updateUi) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
		    		break;
		 		case CMENU_GROUP_DELETE_FROM_CACHE:
					if (playlist != null) {
						AudioItem item4 = playlist.getItem(index);
						if (item4 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(item4.getUri());
							} else {
								Intent intent = new Intent("quadafen.music.classic.AudioCache.action.DELETE",
										   	   			   null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("quadafen.music.classic.extra.FROM_URI", item4.getUri());
								startService(intent);
							}
						}
					}
		    		break;
				default:
					// Handled by super class.
					handled = false;
					break;
			}
		} else {
			handled = false;
		}
		// Unhandled groups and ids fall through to the superclass.
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Inflates the music controls, wires the buttons and indicator boxes to onClick, applies the
	 * theme and background, and restores saved state. It then gets the playlist in one of three
	 * ways: wait for a running manager load, request a load, or build it directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// Inflate music controls and perform setup.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls != null) {
				TextView text = (TextView) controls.findViewById(R.id.track_title);
				if (text != null) {
					try {
						// A color that ColorParser cannot parse throws IllegalArgumentException,
						// and the default color stays.
						text.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Use default text color.
					}
				}
			} else {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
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
		
		View indicatorShuffle = findViewById(R.id.indicator_shuffle_box);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		
		View indicatorRepeat = findViewById(R.id.indicator_repeat_box);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		
		// The theme is looked up once per instance.
		if (themeId == NOT_THEMED) {
			themeId = ShareHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ShareHelper.setupActionBar(actionBar, false, sActionBarStyler.shouldUseHomeAsUp(this, "classic"));
            ShareHelper.applyTheme(this, actionBar, themeId);
        }
        
		ListView listView = getListView();
		registerForContextMenu(listView);
	    backgroundImage = (ImageView) findViewById(R.id.background_image);
	    if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, 
							 getResources(), 
							 R.drawable.audio66963_background_image);
	    }

		boolean gettingTrackInfo = false;
		
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
	    	// A non-null item here means a track info fetch was running before recreation.
	    	pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
	    	gettingTrackInfo = pendingTrackInfoItem != null;
	    	
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	statusText = savedInstanceState.getString("StatusText");
	    	if (statusText != null) {
	    		setTrackTitle(statusText);
	    	}

	    	progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
    	// Set on every creation, so refreshList auto-starts track 0 once, when its conditions
    	// allow.
    	pendingListScroll = true;
	    
	    // While the manager is already loading, no new request is sent, and its broadcast reaches
	    // the receiver. On a fresh start the refresh flags are computed here; otherwise the
	    // restored ones are kept.
	    if (Audio66963_PlaylistManager.isLoading(this)) {
	    	if (savedInstanceState == null) {
				// Set flag to show that there is a playlist to load.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio66963_track_types, R.array.Audio66963_track_files);
	    	}
    		// An expansion already in progress shows the spinner straight away.
    		if (Audio66963_PlaylistManager.isExpanding(this)) {
    			showRefreshProgress();
    		}
	    } else {
		    playlistExpandable = Playlist.isExpandable(this,
		    		R.array.Audio66963_track_types, R.array.Audio66963_track_files);
		    if (playlistExpandable) {
				// Show the refresh action.
				needRefreshAction = playlistExpandable;

		    	boolean refreshNeeded = !showingTrackInfo && !gettingTrackInfo;
				// Normal starts allow a saved playlist up to 86,400,000 ms (24 hours) old; while
				// track info is shown or being fetched, 0 is passed instead.
				long maxAge = refreshNeeded ? 86400000L : 0;
				loadPlaylist(maxAge);
		    } else {
		    	// A playlist that needs no expansion is built directly from the resource arrays
		    	// and shown at once.
		    	playlist = new PlaylistExpander(this)
		    		.setId(PLAYLIST_ID)
		    		.setTracks(this, 
								   R.array.Audio66963_track_files, R.array.Audio66963_track_titles, 
								   R.array.Audio66963_track_descriptions, R.array.Audio66963_track_types)
		    		.setSource(PlaylistSource.AUTOMATIC)
		    		.setPlayOrder(getPlaylistMode())
		    		.setRepeatMode(getRepeatMode())
		    		.setOwner(getClass().getName())
		    		.build();
		    	refreshList(listView);
		    }
	    }
		// The volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, contentLayout);

		WindowHelper.setup(this);
		// Determine current rotation.
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The position plus the offset must be a valid playlist index, or this method adds no
		// entries; the item ids store the raw position.
		int index = minfo.position + positionOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(CMENU_GROUP_TRACK_INFO, minfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone radio, matching the check in setRingtoneOrSound.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(CMENU_GROUP_RINGTONE, minfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CMENU_GROUP_NOTIFICATION, minfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CMENU_GROUP_ALARM, minfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CMENU_GROUP_SHARE, minfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_ABOUT:
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			case DIALOG_TRACKINFO:
				// The inflated view is kept so onPrepareDialog can fill it each time the dialog is
				// shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new LegacyInfoDialogClickListener(this))
					.setOnCancelListener(new LegacyInfoDialogCancelListener(this))
					.create();
				break;
			case DIALOG_GETTING_TRACKINFO:
				// Cancelling the progress dialog goes to LegacyInfoTaskCancelListener.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new LegacyInfoTaskCancelListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	        	// Get its provider.
	        	ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
	        	if (provider != null) {
	        		// Set share history filename.
	        		provider.setShareHistoryFileName("share_history.xml");
	        		// Set intent
	        		Intent shareIntent = createShareIntent();
	        		// The share intent is built once, here, so it reflects the playback state at
	        		// the time the menu was created.
	        		provider.setShareIntent(shareIntent);
	        	}
	        }        
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when needRefreshAction is set, and a spinner requested
		// earlier is shown now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// On destruction, any running info task is cancelled and the pending item, the service and
		// the background image are released.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
    	int index = position + positionOffset;
    	// Tapping a row plays it and negative indices are ignored; the superclass still receives
    	// the click.
    	if (index >= 0) {
    		playTrack(index);
    	}
    	super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopService = new Intent(audioService.getStopAction(), 
												null, this,
												audioService.getClass());
				startService(stopService);
			}
			break;
		case R.id.refresh:
	    	saveListPosition();
	    	expandPlaylist();
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
	        startActivity(shareIntent);
			break;
		case R.id.shuffle_mode_on:
			// The shuffle items return unhandled, so ShareHelper and the superclass also receive
			// them.
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			// Handled by super class as well.
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			// Handled by super class as well.
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// The repeat items are handled only when a playlist exists; otherwise they pass on.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			// Scrolls to the current track by turning its index back into a list position; without
			// a valid current index, a toast says there is none.
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
				getListView().setSelection(playlist.getCurrentIndex() - positionOffset);
				break;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			// Handled by super class.
			handled = false;
			break;
		}
		// ShareHelper and then the superclass are consulted only when the switch did not handle
		// the item.
		return 	handled || 
				ShareHelper.handleMenuItem(this, item) || 
				super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
    	// The scroll position is saved on every pause, for refreshList to restore.
    	saveListPosition();
    	configurationChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACKINFO) {
			// Each optional field shows its heading, divider and text only when it is non-empty
			// and otherwise hides all three; an empty title shows the no-title string instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
					 artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading),
					 albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading),
					 yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
					 shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
					 descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the scroll view, so it runs after this method returns.
							scrollView.post(new LegacyScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACKINFO) {
			// Starts a fetch that matches the item's kind: live streams use CacheTrackInfoTask on
			// the URI, assets use AssetInfoTask on an opened descriptor, and anything else uses
			// FileInfoTask on the URI.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					pendingTrackInfoItem = item;
					StreamInfoCallbackAlt callback = new StreamInfoCallbackAlt(this, item);
					CacheTrackInfoTask streamTask = new CacheTrackInfoTask(callback);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] { item.getUri() });
				} else {
					pendingTrackInfoItem = item;
					LegacyTrackInfoCallback callback = new LegacyTrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String assetName = item.getUri();
							// The asset path is prefixed with the playlist id as a folder when one
							// exists; for example, id music and URI a.mp3 give music/a.mp3.
							String folder = (playlist != null) ? playlist.getId() : null;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(assetName);
							assetTask.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException e1) {
							// If the asset cannot be opened, the task and the pending item are
							// cleared and an offline info update is posted instead.
							e1.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new LegacyOfflineInfoUpdater(this, item));
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// Without a pending item, an error toast is posted.
				if (uiHandler != null) {
					uiHandler.post(new LegacyTrackInfoErrorToast(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				PlayOrder mode = getPlaylistMode();
				// Checks the submenu entry that matches the stored shuffle mode.
				int itemId = mode == PlayOrder.SEQUENTIAL ? 
										R.id.shuffle_mode_off : R.id.shuffle_mode_on; 
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId;
				RepeatMode mode = getRepeatMode();
				switch(mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu); 
	}

	/**
	 * Only an expandable playlist reloads on restart: an EXPANDED status re-expands, SAVED reloads
	 * with a 24-hour maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
	    	PlaylistStatus status = Audio66963_PlaylistManager.readStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	    	} else if (status == PlaylistStatus.SAVED) {
	    		loadPlaylist(86400000L);
	    	}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Set during a configuration change and cleared in the next onPause.
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", listState);

		// Saved only when non-null, so its absence on restore means no fetch was running.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
    	outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    	// The dialog's scroll offset is read only while the dialog is shown; otherwise the last
    	// stored value is saved.
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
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
    	outState.putBoolean(STATE_START_PROGRESS, progressPending);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services once per start, registers each of the three receivers
	 * that is not registered yet, then refreshes the playback controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		
		ShareHelper.updateActionBar(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

    	// Both services are bound together under one flag; the audio bind carries the START action
    	// and player type 0.
    	if (!serviceConnected && !bindRequested) {
        	bindRequested = true;
	    	Intent service = new Intent("quadafen.music.classic.audio.action.START", null, this, AudioService.class);
	    	service.putExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
    	
    	if (audioServiceReceiver == null) {
    		IntentFilter filter = new IntentFilter("quadafen.music.classic.broadcast.STATE_CHANGED");
    		filter.addAction("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("quadafen.music.classic.broadcast.POSITION_CHANGED");
    		filter.addAction("quadafen.music.classic.broadcast.TRACK_CHANGED");
    		filter.addAction("quadafen.music.classic.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new Audio66963$AudioServiceReceiver(this);
    		if (audioServiceReceiver != null) {
    			registerReceiver(audioServiceReceiver, filter);
    		}
    	}
    	if (ringtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter("quadafen.music.classic.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("quadafen.music.classic.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new Audio66963$SetRingtoneReceiver(this);
    		if (ringtoneReceiver != null) {
    			registerReceiver(ringtoneReceiver, filter);
    		}
    	}
    	if (playlistReceiver == null) {
    		IntentFilter filter = new IntentFilter("quadafen.music.classic.Audio66963.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("quadafen.music.classic.Audio66963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("quadafen.music.classic.Audio66963.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("quadafen.music.classic.Audio66963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("quadafen.music.classic.Audio66963.PlaylistManager.broadcast.ERROR");    		
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new Audio66963$PlaylistManagerReceiver(this);
    		if (playlistReceiver != null) {
    			registerReceiver(playlistReceiver, filter);
    		}
    	}

		// Refreshed here too, because onStop cleared the seek bar and the title view.
		refreshPlaybackUi();		
	}

	@Override
	protected void onStop() {
		super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio66963_PlaylistManager.isSaving(this)) {
        	savePlaylist();
        }
		if (playlistLoadTask != null) {
			playlistLoadTask.cancel(true);
			playlistLoadTask = null;
		}		
        // Unbinding happens only after a completed connection; both flags are reset so the next
        // onStart binds again.
        if (serviceConnected) {
	        unbindService(audioConnection);
	        unbindService(cacheConnection);
	        serviceConnected = false;
        	bindRequested = false;
        }
		// The receivers are unregistered and nulled, so onStart registers fresh ones.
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
		// The cached views are dropped so they are looked up again, and the spinner is hidden.
		trackTitleView = null;
		seekBar = null;
	    hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
