/*
 * Shows the tracks of a playlist in a list with playback controls, and keeps the list and controls
 * in step with a bound audio service and a cache service. onStart binds both services and
 * registers three broadcast receivers; onStop saves the playlist, unbinds the services when bound
 * and unregisters the receivers, so the receivers act only while the activity is started. The
 * playlist is either built at once from resource arrays or, when it can be expanded, loaded or
 * expanded by a separate playlist manager service that reports back through broadcasts. Shuffle
 * and repeat modes live in shared preferences and are pushed to both the activity's playlist and
 * the service's. Playback commands go to the audio service as intents, and each context menu entry
 * acts on one row.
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

/**
 * Audio player activity. Lists the tracks of the playlist and offers playback
 * controls, shuffle and repeat modes, sharing, track info and setting a track
 * as ringtone, notification or alarm sound.
 */
public class Audio66934
	extends SherlockListActivity
	implements View.OnClickListener {

	//Theme ID
	int themeId = -1;

	/**
	 * Joined with PLAYLIST_SOURCE_PATH to form the playlist id, which also serves as the asset
	 * folder when track info is read from an asset.
	 */
	private static final String FILES_DIR = "Audio66934";

	private static final String LAUNCHER = "classic";
	/**
	 * File name the playlist manager loads from and saves to; every load, expand and save intent
	 * carries it.
	 */
	private static final String PLAYLIST_FILENAME = "Audio66934_playlist.json";
	private static final String PLAYLIST_SOURCE_PATH = "playlist_483263_499528_66934";
	private static final String PREFS_NAME = "quadafen.music.classic.AudioActivity";
	/**
	 * Maximum age passed to the manager when loading; onCreate passes 0 instead while track info
	 * is being restored.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L; // 24 hours
	static boolean ready = true;
	private static HomeAsUpPolicy homeAsUpPolicy = new HomeAsUpPolicy();

	/**
	 * Ids handed to showDialog; onCreateDialog builds and onPrepareDialog fills the matching
	 * dialog.
	 */
	private static final int ABOUT_DIALOG = 0;
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Group ids of context menu entries. The entry's item id carries the list position, and
	 * onContextItemSelected switches on the group.
	 */
	private static final int RINGTONE_MENU_ITEM = 1;
	private static final int NOTIFICATION_SOUND_MENU_ITEM = 2;
	private static final int ALARM_SOUND_MENU_ITEM = 3;
	private static final int SHARE_MENU_ITEM = 4;
	private static final int TRACK_INFO_MENU_ITEM = 6;
	private static final int CACHE_AND_PLAY_TRACK_MENU_ITEM = 11;
	private static final int CACHE_TRACK_MENU_ITEM = 12;
	private static final int CACHE_SIZE_MENU_ITEM = 13;
	private static final int PLAY_TRACK_MENU_ITEM = 14;
	private static final int RESUME_TRACK_MENU_ITEM = 15;
	private static final int PAUSE_TRACK_MENU_ITEM = 16;
	private static final int STOP_TRACK_MENU_ITEM = 17;
	private static final int RESTART_TRACK_MENU_ITEM = 18;
	private static final int REMOVE_TRACK_FROM_CACHE_MENU_ITEM = 19;

	/**
	 * Row index and top offset go into this activity's own preferences through getPreferences,
	 * while the two mode keys below go into the shared preferences named PREFS_NAME.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_LIST_TOP = "listTop";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, apart from the list
	 * state, which is read in onRestoreInstanceState.
	 */
	private static final String SAVED_LIST_STATE = "listState";
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY =
		"StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Index of the track to start, sent with the service's play action.
	 */
	static final String EXTRA_TRACK_INDEX =
		"quadafen.music.classic.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE =
		"quadafen.music.classic.extra.PLAYER_TYPE";

	/**
	 * Milliseconds before progressUpdater runs after refreshSeekBar finds the service playing.
	 */
	private static final int PROGRESS_TICKER_DELAY = 1000;

	private StreamMode playerType = StreamMode.STREAM;

	/**
	 * One toast is reused so that a new message replaces the text on screen instead of queueing a
	 * second toast.
	 */
	private Toast toast = null;

	/**
	 * Checked before unbinding in onStop and before binding in playTrack; onStop clears it after
	 * unbinding.
	 */
	boolean serviceBound = false;

	/**
	 * Stops onStart and playTrack from binding again while a bind is already pending; onStop
	 * resets it only after an actual unbind.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Switches for the context menu entries; the share menu flag decides in onCreateOptionsMenu
	 * whether the share action is kept.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	boolean finishing = false;

	/**
	 * Posts track info results and errors from onPrepareDialog to the main thread's queue.
	 */
	private final Handler uiHandler = new Handler();

	private int lastRotation = -1;

	/**
	 * The same connection instances must be passed to bindService and to unbindService in onStop.
	 */
	private ServiceConnection audioServiceConnection =
		new PlayerServiceConnection5(this);

	private ServiceConnection playlistServiceConnection =
		new PlayerCacheServiceConnection(this);

	/**
	 * Started by startBlinking and stopped by stopBlinking to blink the current time while paused.
	 */
	ProgressHandler progressController =
		new ProgressHandler(new PlayerBlinkRunnable(this));

	/**
	 * Posted on the seek bar by refreshSeekBar after PROGRESS_TICKER_DELAY when the service is
	 * playing.
	 */
	Runnable progressUpdater = new PlayerProgressTicker(this);

	/**
	 * The activity's own playlist; the playlist manager receiver replaces it when a load or
	 * expansion finishes.
	 */
	Playlist playlist;

	/**
	 * Track info shown by the track info dialog; onPrepareDialog reads these and
	 * onSaveInstanceState keeps them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null means a fetch is pending, and it is saved so the
	 * fetch can restart after recreation.
	 */
	AudioItem gettingTrackInfo;

	/**
	 * Running info task, cancelled in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Whether the track resources can be expanded by the playlist manager; it decides whether
	 * onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	AudioService audioService;

	/**
	 * Set in onCreate and consumed once by updateListAdapter, which may then start the first
	 * track.
	 */
	boolean needsPlaylistSync;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * List scroll state held from onRestoreInstanceState until onResume applies it.
	 */
	private Parcelable listState;

	/**
	 * Reference to the refresh menu item in the overflow
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it when the playlist can be
	 * expanded.
	 */
	private boolean needRefreshAction;

	private Audio66934$AudioServiceReceiver audioServiceReceiver;

	private Audio66934$SetRingtoneReceiver setRingtoneReceiver;

	Audio66934_PlaylistManager playlistAdapter;

	boolean showingTrackInfo;
	/**
	 * Offset from list positions to playlist indices: added to positions from the list and context
	 * menu, subtracted when selecting the current track.
	 */
	private int listOffset;

	SeekBar seekBar;

	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImageView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Audio66934$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Last text given to setTrackTitle; the receivers compare it with the no-track message, and it
	 * survives recreation through the bundle.
	 */
	String statusText;
	private View trackInfoView;

	/**
	 * Replaced by each refreshCacheStatus call and cancelled in onStop.
	 */
	private CacheSyncTask3 cacheSyncTask;
	AudioCacheService audioCacheService;
	boolean serviceRunning;

	/**
	 * Builds "title (artist, album, year)" with only the present parts and their commas, e.g.
	 * title Song, artist Ann and year 1999 with no album give "Song (Ann, 1999)". A shoutcast item
	 * gets its URI after a space. Without a title the URI is used, and with neither the title
	 * stays empty. The result is then formatted into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null && audioItem.getTitle() != null &&
				audioItem.getTitle().length() > 0) {
			title = audioItem.getTitle();
			String artist = audioItem.getArtist();
			String album = audioItem.getAlbum();
			String year = audioItem.getYear();
			boolean haveArtist = artist != null &&
				artist.length() > 0;
			boolean haveAlbum = album != null &&
				album.length() > 0;
			boolean haveYear = year != null &&
				year.length() > 0;
			// The parentheses are added only when at least one of artist, album or year is
			// present; with none, the bare title is used.
			if (haveArtist || haveAlbum || haveYear) {
				title += " (";
				if (haveArtist) {
					title += artist;
					if (haveAlbum) {
						title += ", " + album;
					}
					if (haveYear) {
						title += ", " + year;
					}
				}
				else if (haveAlbum) {
					title += album;
					if (haveYear) {
						title += ", " + year;
					}
				}
				else if (haveYear) {
					title += year;
				}
				title += ")";
			}
			if (audioItem.isShoutcast()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.getUri();
			}
		}
		else if (audioItem != null && audioItem.getUri() != null &&
				audioItem.getUri().length() > 0) {
			// An item without a title falls back to its URI alone, with no artist or album
			// details.
			title = audioItem.getUri();
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream and, for ringtones only, that the device is a
	 * phone. Each failure shows a long toast. Otherwise it starts SetRingtoneService with the
	 * item, the playlist id as folder and the type; the outcome comes back through the broadcasts
	 * SetRingtoneReceiver handles.
	 */
	private void setAsRingtone(int adapterIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(adapterIndex)) {
					audioItem = playlist.getItem(adapterIndex);
				}
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularPhone() &&
							type == RingtoneManager.TYPE_RINGTONE) {
						// Notification and alarm sounds are allowed without phone support; only
						// the ringtone type needs it.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER",
							playlist.getId());
						intent.putExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; the result comes back as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long cacheExpirationMillisecs) {
		Intent intent = new Intent("quadafen.music.classic.Audio66934.PlaylistManager.action.LOAD", null, this,
			Audio66934_PlaylistManager.class);
		intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		intent.putExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS",
			cacheExpirationMillisecs);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * restores the scroll position saved by saveListPosition. On the first call after onCreate
	 * that has both a playlist and a bound service, it starts track 0 when the service is idle, or
	 * stopped on another playlist. It always ends by starting a cache refresh. A null list view
	 * makes it do nothing.
	 */
	void updateListAdapter(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio66934));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(KEY_LIST_INDEX, 0);
				int top = prefs.getInt(KEY_LIST_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}

			// needsPlaylistSync is cleared only when the playlist and the service both exist, so
			// the auto-start check waits until both are available.
			if (needsPlaylistSync && playlist != null &&
					audioService != null) {
				boolean servicePlaylistMatchesLive = playlist.isSamePlaylist(
					audioService.getPlaylist());
				if (audioService.isIdle()) {
					playTrack(0);
				}
				else if (audioService.isStopped()) {
					// A stopped service that still holds this same playlist is left alone rather
					// than restarted at track 0.
					if (!servicePlaylistMatchesLive) {
						playTrack(0);
					}
				}
				needsPlaylistSync = false;
			}
			refreshCacheStatus();
		}
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the service's
	 * current track selected in it.
	 */
	void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no playlist in the service, the loaded one is handed over as is, without any
			// index or state copied from the service.
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						// If the service plays a different playlist altogether, nothing is handed
						// over, so that playback continues untouched.
						return;
					}
					// The service's stored index is trusted only while it still points at the
					// service's current item. Otherwise the item is looked up in the loaded
					// playlist with indexOf, then by its URI, and -1 results when no item is
					// playing.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(
							servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = loadedPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(audioItem.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, or one past the end, leaves the loaded playlist's current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.saveState();
		}
	}

	/**
	 * Update the shuffle indicator for the given mode.
	 */
	private void updateShuffleIndicator(PlayOrder playlistMode) {
		ImageView indicatorView =
			(ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (playlistMode) {
				case SEQUENTIAL: {
					indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}
				case SHUFFLE: {
					indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				}
				// Any order other than SHUFFLE shows the shuffle-off icon.
				default: {
					indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}
			}
		}
	}

	/**
	 * Applies the order to the activity's playlist, shuffling it for SHUFFLE, then to the
	 * service's playlist, updates the indicator, stores the mode and shows the message if it is
	 * non-empty. The menu passes null and so changes the mode without a toast.
	 */
	private void setPlaylistMode(PlayOrder playlistMode, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(playlistMode);
			if (playlistMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			// This local shadows the field; the activity's playlist is reached through
			// this.playlist below.
			Playlist playlist = audioService.getPlaylist();
			if (playlist != null) {
				playlist.setPlayOrder(playlistMode);
				if (playlistMode == PlayOrder.SHUFFLE) {
					if (this.playlist != null) {
						// The service's playlist is shuffled only when its order differs from the
						// freshly shuffled activity playlist, or when the activity has none.
						if (!playlist.hasSameOrder(this.playlist)) {
							playlist.shuffle();
						}
					}
					else {
						playlist.shuffle();
					}
				}
			}
		}

		updateShuffleIndicator(playlistMode);

		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE,
					playlistMode.name());
				// commit writes synchronously, so getPlaylistMode sees the new value at once.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Update the repeat indicator for the given mode.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (repeatMode) {
				case OFF: {
					indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				}
				case ONE_TRACK: {
					indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				}
				case ALL_TRACKS: {
					indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				}
				default: {
					indicatorView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				}
			}
		}
	}

	/**
	 * Update the shuffle and repeat indicators from the stored modes.
	 */
	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Pushes the mode to the service and to the playlist, then updates the indicator, stores the
	 * mode and shows any non-empty message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE,
					repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Creates the toast on first use and afterwards only changes its text; null or empty messages
	 * are ignored.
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

	/**
	 * Show and hide the appropriate play and pause buttons.
	 * 
	 * @param playlistPlaying Whether or not the current playlist is playing
	 */
	void updatePlayPauseButtons(boolean playlistPlaying) {
		// The caller's flag counts only while the service plays this activity's playlist, so the
		// play button stays visible while another playlist plays. Exactly one of the two buttons
		// is shown whenever both are found.
		playlistPlaying = playlistPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Whether a cached file exists for the given track.
	 */
	boolean isTrackCached(String uri) {
		// False when the cache service is not bound or the URI is empty; otherwise it checks that
		// the file at the cache's final path exists.
		return audioCacheService != null && uri != null && uri.length() > 0 &&
			new File(audioCacheService.getFinalPath(uri)).exists();
	}

	/**
	 * Starts the cache refresh task, which marks the playing track and resumes queued downloads.
	 */
	void refreshCacheStatus() {
		// A new task is made for each call and given this activity through its field before
		// execute.
		cacheSyncTask = new CacheSyncTask3();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	void hideTrackInfoProgress() {
		gettingTrackInfo = null;
	}

	void updateTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/**
	 * Start playing a track from the list.
	 * 
	 * @param adapterIndex An index within the adapter
	 */
	private void playTrack(int adapterIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(adapterIndex);
		}
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(adapterIndex);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.saveState();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, adapterIndex);
			startService(intent);
			// Dropping the cached view makes the next refreshSeekBar take the title from the
			// service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			}
			else {
				refreshSeekBar();
			}
		}
	}

	/**
	 * Set the total time text in the controls.
	 * 
	 * @param timeText Time text to set
	 */
	private void setTotalTimeText(String timeText) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeText);
		}
	}

	/**
	 * Get a localized string label for a ringtone type.
	 * 
	 * @param type Type of ringtone
	 * @return Label for ringtone type
	 */
	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types have labels; any other value throws
		// IllegalArgumentException.
		String ringtoneName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				ringtoneName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				ringtoneName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				ringtoneName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return ringtoneName;
	}

	/**
	 * Set the current time text in the controls.
	 * 
	 * @param timeText Time text to set
	 */
	void setCurrentTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Set the title of the current track.
	 * 
	 * @param trackTitle Title of the current track.
	 */
	final void setTrackTitle(String trackTitle) {
		// statusText is updated even when the view is not found yet, so comparisons and saved
		// state follow the latest title.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Expand the bare list created from the track resources.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("quadafen.music.classic.Audio66934.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio66934_PlaylistManager.class);

		Playlist incubationPlaylist =
			new PlaylistExpander(this)
			.setId(FILES_DIR + "/" + PLAYLIST_SOURCE_PATH)
			.setSource(PlaylistSource.AUTOMATIC)
			.setPlayOrder(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();

		if (incubationPlaylist != null) {
			Audio66934_PlaylistManager.setCurrentPlaylist(
				incubationPlaylist);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio66934_track_files);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio66934_track_titles);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio66934_track_descriptions);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio66934_track_types);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
			startService(intent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Get the current repeat mode. The mode is read from shared
	 * preferences, or from the current playlist.
	 * 
	 * @return The current repeat mode
	 */
	final RepeatMode getRepeatMode() {
		// The stored preference wins and defaults to OFF. Its stored name must match a constant,
		// or valueOf throws. The playlist, service and OFF fallbacks run only when no preferences
		// object is returned.
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(
				prefs.getString(KEY_REPEAT_MODE,
					RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Get the playlist mode. The mode is read from shared preferences, or
	 * from the current playlist.
	 * 
	 * @return The current playlist mode
	 */
	final PlayOrder getPlaylistMode() {
		// The stored preference wins and defaults to SEQUENTIAL. The stored name must match a
		// constant, and the fallbacks below run only without a preferences object.
		PlayOrder playlistMode = null;

		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = PlayOrder.valueOf(
				prefs.getString(KEY_PLAYLIST_MODE,
					PlayOrder.SEQUENTIAL.name()));
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlayOrder();
			}
			else if (audioService != null) {
				playlistMode = audioService.getPlayOrder();
			}
			else {
				playlistMode = PlayOrder.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Save the list position and the playlist's state and current track.
	 */
	private void saveListPosition() {
		// Stores the first visible row and its top pixel offset for setSelectionFromTop, e.g. row
		// 7 with 12 pixels scrolled off gives index 7 and top -12. An empty list gives top 0.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = v == null ? 0 : v.getTop();
		SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
		if (mPrefs != null) {
			SharedPreferences.Editor ed = mPrefs.edit();
			if (ed != null) {
				ed.putInt(KEY_LIST_INDEX, index);
				ed.putInt(KEY_LIST_TOP, top);
				if (playlist != null) {
					ed.putString(KEY_PLAYER_STATE,
						playlist.getPlayerState().name());
					ed.putInt(KEY_CURRENT_TRACK,
						playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	/**
	 * Whether or not the current playlist is playing.
	 * 
	 * @return True if the audio service uses the current playlist; False
	 *    otherwise
	 */
	final boolean isPlaylistPlaying() {
		// Compares only the playlists, not the player state, so it is also true while the service
		// is paused or stopped on this playlist.
		boolean playlistPlaying = false;
		if (audioService != null && playlist != null) {
			playlistPlaying =
				playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return playlistPlaying;
	}

	/**
	 * Whether or not the user has a cell phone. A device with any cellular
	 * support should be considered a phone capable of handling a ringtone.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telMan =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so the ringtone entry stays available.
		return telMan == null ||
			telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Create a sharing intent with the current status.
	 */
	private Intent createShareIntent() {
		// Prefers the service's now-playing text unless it is the no-track message, and appends a
		// shoutcast item's URI. Without a service track it builds the text from the playlist's
		// current item. When the result is still empty, it falls back to the app name.
		String nowPlayingText = "";
		if (audioService != null && audioService.hasTrack()) {
			String statusText = audioService.getNowPlayingText();
			if (statusText != null && statusText.length() > 0 &&
					!statusText.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to,
					statusText);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.isShoutcast()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += audioItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (nowPlayingText.length() == 0) {
			nowPlayingText = getString(R.string.listening_to,
				ShareHelper.getAppName(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return intent;
	}

	/**
	 * Start showing the progress indicator for the refresh action menu item.
	 */
	private void showRefreshProgress() {
		// Before the options menu exists the request is only flagged, and onCreateOptionsMenu
		// shows the spinner once the refresh item is found.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop showing the progress indicator for the refresh action menu item.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// The pending flag is cleared even without a menu item, so a spinner for a finished
		// expansion is not shown later.
		startProgressWhenReady = false;
	}

	/**
	 * Reset the seek bar and the current time text.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Stop blinking the current time and leave it visible.
	 */
	void stopBlinking() {
		// Does nothing, and leaves the controller running, until the current time view has been
		// found.
		if (progressController != null && timeCurrentView != null) {
			progressController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Start blinking the current time.
	 */
	void startBlinking() {
		if (progressController != null) {
			progressController.start();
		}
	}

	/**
	 * Update the UI state of the seek bar.
	 */
	final void refreshSeekBar() {
		// Looks up the seek bar on every call. The bar is enabled only while the service is bound
		// and holds this playlist; its maximum becomes the service's duration. A position or
		// duration of -1 shows 0:00, and the ticker is posted only while playing. A new change
		// listener is installed on each enabled call.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title comes from the service only when no title view is cached, which
					// playTrack and onStop arrange by clearing the field.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,
							PROGRESS_TICKER_DELAY);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new PlayerSeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Save the current playlist.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("quadafen.music.classic.Audio66934.PlaylistManager.action.SAVE", null, this,
			Audio66934_PlaylistManager.class);
		intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The save intent carries only the file name, so the playlist is passed through the
		// manager's static current playlist, which must be set before the service starts.
		Audio66934_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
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
			int id = v.getId();
			// Play hands the activity's playlist to the service and starts its current index, or 0
			// without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.saveState();
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX,
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// isPlaylistPlaying is true only with a non-null audioService. Otherwise prev and
				// next just move the activity playlist's current index and redraw the list,
				// without any playback.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter =
							(BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(TrackAdvanceReason.MANUAL);
						BaseAdapter adapter =
							(BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlayOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// with a toast naming the new mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		// The item id holds the list position set in onCreateContextMenu; adding listOffset turns
		// it into a playlist index. Item id -1 and unknown groups go to the superclass, and every
		// known group counts as handled.
		int position = item.getItemId();
		if (position != -1) {
			position += listOffset;
			switch (item.getGroupId()) {
				case RINGTONE_MENU_ITEM: {
					if (ringtoneEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
				case NOTIFICATION_SOUND_MENU_ITEM: {
					if (notificationEnabled) {
						setAsRingtone(position,
							RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
				case ALARM_SOUND_MENU_ITEM: {
					if (alarmEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
				case SHARE_MENU_ITEM: {
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem =
								playlist.getItem(position);
							if (audioItem != null) {
								String nowPlayingText =
									buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(
										R.string.listening_to,
										ShareHelper.getAppName(this, themeId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case TRACK_INFO_MENU_ITEM: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							// The dialog's onPrepareDialog reads this item to choose and start the
							// info task.
							gettingTrackInfo = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;
				}
				case CACHE_AND_PLAY_TRACK_MENU_ITEM: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() &&
								!audioItem.getType().isLiveStream()) {
							// A bound cache service is called directly, and the break skips the
							// intent; otherwise the same download is started through
							// AudioCacheService intents.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(),
									false, true);
								break;
							}
							Intent intent = new Intent(
								"quadafen.music.classic.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quadafen.music.classic.extra.FROM_URI",
								audioItem.getUri());
							intent.putExtra("quadafen.music.classic.extra.AUTOPLAY",
								true);
							startService(intent);
						}
					}
					break;
				}
				case CACHE_TRACK_MENU_ITEM: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() &&
								!audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(),
									false, false);
								break;
							}
							Intent intent = new Intent(
								"quadafen.music.classic.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quadafen.music.classic.extra.FROM_URI",
								audioItem.getUri());
							intent.putExtra("quadafen.music.classic.extra.AUTOPLAY",
								false);
							startService(intent);
						}
					}
					break;
				}
				// This group cancels the item's download, and needs a bound cache service.
				case CACHE_SIZE_MENU_ITEM: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				}
				case PLAY_TRACK_MENU_ITEM: {
					playTrack(position);
					break;
				}
				case RESUME_TRACK_MENU_ITEM: {
					playTrack(position);
					break;
				}
				case PAUSE_TRACK_MENU_ITEM: {
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds.
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.saveState();
						audioService.setAutoResume(false);
						startService(new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass()));
					}
					break;
				}
				case STOP_TRACK_MENU_ITEM: {
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.saveState();
						audioService.setAutoResume(false);
						startService(new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass()));
					}
					break;
				}
				case RESTART_TRACK_MENU_ITEM: {
					if (audioService != null && playlist != null) {
						boolean changed;
						// For the current track it seeks to 0 and resets its cached progress; for
						// any other row it only resets the cached progress, which needs a bound
						// cache service. The list is redrawn whenever something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position)) {
							audioService.saveState();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							changed = true;
						}
						else {
							changed = false;
						}
						if (changed) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case REMOVE_TRACK_FROM_CACHE_MENU_ITEM: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// A bound cache service deletes the file directly; otherwise a DELETE
							// intent asks AudioCacheService to do it.
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.getUri());
								break;
							}
							Intent intent = new Intent("quadafen.music.classic.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quadafen.music.classic.extra.FROM_URI",
								audioItem.getUri());
							startService(intent);
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflates the controls, wires the click handlers, theme and action bar, and restores
		// saved fields. It then obtains the playlist: an expandable playlist is loaded by the
		// manager unless the manager is already busy, and a plain one is built from the resources
		// right away. When the manager is busy, the playlist arrives later through a broadcast.
		setContentView(R.layout.audio_list);

		ViewStub frame =
			(ViewStub)findViewById(R.id.music_controls);
		if (frame != null) {
			frame.setLayoutResource(R.layout.music_controls);
			// With the inflated id set to -1, the inflated layout keeps its own id.
			frame.setInflatedId(-1);

			View layout = frame.inflate();
			if (layout == null) {
				frame.setVisibility(View.GONE);
			}
			else {
				TextView titleText =
					(TextView)layout.findViewById(R.id.track_title);
				if (titleText != null) {
					try {
						// If the colour cannot be parsed, the title keeps its layout colour.
						titleText.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException x) {
						//Leave it the way it is
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton backButton = (ImageButton)findViewById(R.id.prev);
		if (backButton != null) {
			backButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View indicatorShuffleBox =
			findViewById(R.id.indicator_shuffle_box);
		if (indicatorShuffleBox != null) {
			indicatorShuffleBox.setOnClickListener(this);
		}

		View indicatorRepeatBox =
			findViewById(R.id.indicator_repeat_box);
		if (indicatorRepeatBox != null) {
			indicatorRepeatBox.setOnClickListener(this);
		}

		// -1 marks a theme id not chosen yet.
		if (themeId == -1) {
			themeId = ShareHelper.getThemeId(this);
		}

		//Initialize ActionBar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ShareHelper.setupActionBar(actionBar, false,
				homeAsUpPolicy.shouldUseHomeAsUp(this, LAUNCHER));
			ShareHelper.applyTheme(this, actionBar, themeId);
		}

		ListView lv = getListView();
		registerForContextMenu(lv);

		backgroundImageView = (ImageView)findViewById(R.id.background_image);
		if (backgroundImageView != null) {
			ImageLoader.load(backgroundImageView, getResources(),
					R.drawable.audio66934_background_image);
		}

		Bundle bundle = savedInstanceState;
		boolean retrievingTrackInfo = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean(SAVED_SHOWING_TRACK_INFO);
			// Track info counts as being retrieved when its dialog was showing or a fetch for an
			// item was pending.
			retrievingTrackInfo = showingTrackInfo;
			AudioItem retrievingItem = bundle.getParcelable(SAVED_GETTING_TRACK_INFO);
			gettingTrackInfo = retrievingItem;
			if (retrievingItem != null) {
				retrievingTrackInfo = true;
			}
			trackInfoTitle = bundle.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = bundle.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = bundle.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = bundle.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = bundle.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = bundle.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = bundle.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
			statusText = bundle.getString(SAVED_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
				bundle.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, false);
			needRefreshAction = bundle.getBoolean(SAVED_NEED_REFRESH_ACTION, false);
			playlistExpandable =
				bundle.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, false);
		}

		// Lets the first updateListAdapter call that has a bound service start playback.
		needsPlaylistSync = true;
		if (!Audio66934_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio66934_track_types,
					R.array.Audio66934_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While track info is pending the load is given a maximum age of 0; otherwise
				// entries up to 24 hours old may be used.
				loadPlaylist(!showingTrackInfo && !retrievingTrackInfo
						? PLAYLIST_MAX_AGE_MILLISECS : 0);
			}
			else {
				Playlist incubationPlaylist =
					new PlaylistExpander(this)
					.setId(FILES_DIR + "/" + PLAYLIST_SOURCE_PATH)
					.setTracks(this,
						R.array.Audio66934_track_files,
						R.array.Audio66934_track_titles,
						R.array.Audio66934_track_descriptions,
						R.array.Audio66934_track_types)
					.setSource(PlaylistSource.AUTOMATIC)
					.setPlayOrder(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();
				playlist = incubationPlaylist;
				updateListAdapter(lv);
			}
		}
		else {
			// On recreation these flags already came from the bundle, so they are recomputed only
			// on a fresh start.
			if (bundle == null) {
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio66934_track_types,
						R.array.Audio66934_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio66934_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this,
			(LinearLayout)findViewById(R.id.contentLayout));
		WindowHelper.setup(this);

		Display display = ((WindowManager)getSystemService(
			WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo)menuInfo;
		// The unadjusted list position is stored as the item id, and onContextItemSelected adds
		// listOffset again. Rows outside the playlist get no menu; the ringtone entry appears only
		// on phones.
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(TRACK_INFO_MENU_ITEM, info.position, 0,
					R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(RINGTONE_MENU_ITEM, info.position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_SOUND_MENU_ITEM, info.position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_SOUND_MENU_ITEM, info.position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_MENU_ITEM, info.position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case ABOUT_DIALOG: {
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			}
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog can fill it each time the dialog
				// is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new PlayerInfoDialogClickListener(this))
					.setOnCancelListener(
						new PlayerInfoDialogCancelListener(this))
					.create();
				break;
			}
			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(
					getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new PlayerInfoTaskCancelListener(this));
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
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
				// The share intent is built when the menu is created, so its text reflects the
				// status at that moment.
				ShareActionProvider shareActionProvider =
					(ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent intent = createShareIntent();
					shareActionProvider.setShareIntent(intent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only when the playlist can be expanded; a spinner requested
		// earlier is shown now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// Cancels a running info task, drops the service and pending item references, and releases
		// the background drawable.
		AudioService audioService = this.audioService;
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		this.audioService = null;
		if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int playlistPosition = position + listOffset;
		// A negative playlist index is ignored, but the click still reaches the superclass.
		if (playlistPosition >= 0) {
			playTrack(playlistPosition);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first so updateListAdapter can restore it after the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.share: {
				startActivity(createShareIntent());
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				// The shuffle items leave handled false, so they also go on to
				// ShareHelper.handleMenuItem and the superclass.
				setPlaylistMode(PlayOrder.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(PlayOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat items act and count as handled only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					return true;
				}
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			default: {
				break;
			}
		}

		return handled ||
			ShareHelper.handleMenuItem(this, item) ||
			super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// The list position and playlist state are saved on each pause, so a later
		// updateListAdapter restores them.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Each optional field (artist, album, year, shoutcast, description) shows its heading,
			// line and text only when non-empty, and otherwise hides all three. A missing title
			// shows the no-title text instead.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText =
						(TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null &&
								trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
					View artistLine =
						trackInfoView.findViewById(R.id.artist_line);
					TextView artistText =
						(TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading =
						trackInfoView.findViewById(R.id.album_heading);
					View albumLine =
						trackInfoView.findViewById(R.id.album_line);
					TextView albumText =
						(TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null &&
							trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading =
						trackInfoView.findViewById(R.id.year_heading);
					View yearLine =
						trackInfoView.findViewById(R.id.year_line);
					TextView yearText =
						(TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null &&
							trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText =
						(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading =
						trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine =
						trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText =
						(TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// PlayerScrollRunnable is posted to the scroll view's queue, so it
								// runs after the dialog's current work on the UI thread.
								scrollView.post(
									new PlayerScrollRunnable(
										this, scrollView));
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG) {
			AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null) {
				// Picks the task by item kind: a live stream goes to CacheTrackInfoTask with its
				// URI, an asset to AssetInfoTask with an opened file descriptor, and anything else
				// to FileInfoTask with its URI.
				if (audioItem.getType().isLiveStream()) {
					gettingTrackInfo = audioItem;
					PlayerStreamInfoCallback cb =
						new PlayerStreamInfoCallback(this, audioItem);
					CacheTrackInfoTask task = new CacheTrackInfoTask(cb);
					trackInfoTask = task;
					task.execute(new String[] { audioItem.getUri() });
				}
				else {
					gettingTrackInfo = audioItem;
					PlayerTrackInfoCallback cb =
						new PlayerTrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(cb);
						trackInfoTask = task;
						try {
							String filename = audioItem.getUri();
							String path = (playlist != null) ? playlist.getId() : null;
							// An asset lies under the playlist id as folder, e.g. id music with
							// URI song.mp3 gives music/song.mp3; a null or empty id leaves
							// song.mp3.
							String assetPath = path != null && !"".equals(path)
								? path + "/" + filename : filename;
							task.execute(new AssetFileDescriptor[] {
								getAssets().openFd(assetPath) });
						}
						catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened, the pending state is cleared and
							// PlayerOfflineInfoUpdater is posted for the item instead.
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (uiHandler != null) {
								uiHandler.post(new PlayerOfflineInfoUpdater(this,
										audioItem));
							}
						}
					}
					else {
						FileInfoTask task = new FileInfoTask(cb);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.getUri() });
					}
				}
			}
			else {
				// With no pending item, PlayerTrackInfoErrorToast is posted to the main thread.
				if (uiHandler != null) {
					uiHandler.post(new PlayerTrackInfoErrorToast(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat radio entries that match the stored modes each time the
		// menu is shown.
		MenuItem shuffleTopMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleTopMenuItem != null) {
			SubMenu shuffleMenu = shuffleTopMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleMenuItem = shuffleMenu.findItem(
					getPlaylistMode() == PlayOrder.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatTopMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatTopMenuItem != null) {
			SubMenu repeatMenu = repeatTopMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int resId;
				switch (getRepeatMode()) {
					case OFF: {
						resId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						resId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						resId = R.id.repeat_mode_all;
						break;
					}
					default: {
						resId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem repeatMenuItem = repeatMenu.findItem(resId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is reloaded: the EXPANDED status expands it again, SAVED
		// loads the saved file, and any other status does nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus playlistStatus =
				Audio66934_PlaylistManager.readStoredStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable(SAVED_LIST_STATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list state is applied here, after onRestoreInstanceState, and cleared so it is used
		// once.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The track info dialog's scroll offset is read from its live view only while it is
		// showing; otherwise the previous value is not written.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(SAVED_LIST_STATE, listState);

		if (gettingTrackInfo != null) {
			outState.putParcelable(SAVED_GETTING_TRACK_INFO, gettingTrackInfo);
		}
		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);

		ActionBar actionBar = getSupportActionBar();
		ShareHelper.updateActionBar(actionBar, themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together at most once per start, and serviceBindRequested blocks
		// a second bind before the connection is made.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("quadafen.music.classic.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), playlistServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("quadafen.music.classic.broadcast.STATE_CHANGED");
			intentFilter.addAction("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("quadafen.music.classic.broadcast.POSITION_CHANGED");
			intentFilter.addAction("quadafen.music.classic.broadcast.TRACK_CHANGED");
			intentFilter.addAction("quadafen.music.classic.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio66934$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("quadafen.music.classic.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("quadafen.music.classic.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio66934$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("quadafen.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("quadafen.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("quadafen.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("quadafen.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("quadafen.music.classic.Audio66934.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio66934$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshing here shows the current position at once, without waiting for the next service
		// broadcast.
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable &&
				!Audio66934_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding runs only when serviceBound is set, so a bind still pending at stop is left in
		// place.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again, and refreshSeekBar
		// refills the title from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

}
