/*
 * Shows one built-in playlist as a list and lets the user play, pause, skip and seek tracks
 * through a bound player service. Through a cache service the user can manage downloads, and
 * tracks can also be set as ringtones, shared and inspected. onCreate builds the playlist directly
 * from resource arrays or, when it must be expanded, asks the playlist manager service to load a
 * saved copy, whose broadcasts then fill the list. onStart binds both services and registers the
 * three receivers, which update the screen through this class's package-visible fields; onStop
 * reverses this, saves an expandable list and drops cached views. Shuffle and repeat modes live in
 * shared preferences; scroll position and current track live in the activity's own preferences.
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

public class Audio66822 extends SherlockListActivity
	implements View.OnClickListener {
	static boolean sFirstRun = true;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. The
	 * player-state receiver compares it with the no-track string, and onSaveInstanceState stores
	 * it.
	 */
	String statusText;
	/**
	 * Player service that the controls drive. While it is null, play, pause, stop and the
	 * service-side shuffle and repeat updates are skipped.
	 */
	AudioService audioService;
	private ServiceConnection serviceConnection = new PlayerServiceConnection(this);
	boolean serviceStarted;
	AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
	private Audio66822$PlaylistManagerReceiver playlistManagerReceiver;
	Playlist playlist;
	private Parcelable savedListState;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu created the refresh item.
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item; it is set only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	private TextView trackTitleView;
	private TextView timeTotalView;
	TextView timeCurrentView;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	Audio66822_PlaylistManager playlistLoader;
	private CacheRefreshTask2 cacheRefreshTask;
	private Audio66822$AudioServiceReceiver audioServiceReceiver;
	private Audio66822$SetRingtoneReceiver setRingtoneReceiver;
	private StreamMode playerType = StreamMode.STREAM;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand,
	 * rather than one built directly in onCreate. It gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private Toast toast = null;
	boolean serviceBound = false;
	/**
	 * Keeps onStart from binding again while a bind is outstanding; onStop resets it together with
	 * serviceBound.
	 */
	private boolean bindRequested = false;
	private boolean retainingConfig = false;
	/**
	 * Switches for the ringtone, notification, alarm and share context entries and the share menu
	 * action; all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private View trackInfoView;
	private static HomeAsUpPolicy themer = new HomeAsUpPolicy();
	private ImageView backgroundImage;
	boolean restoringState = false;
	/**
	 * Set on every onCreate. The first refreshList that finds both a playlist and a service may
	 * start track 0 and then clears it, so auto-play is tried at most once per creation.
	 */
	boolean needsInitialSync;
	/**
	 * Added to list-view positions to get playlist indices and subtracted on the way back; at its
	 * value of 0, row 3 is playlist index 3.
	 */
	private int listOffset;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * The player-state receiver starts this when playback pauses and stops it when playback
	 * prepares, plays or stops.
	 */
	ProgressHandler progressTicker = new ProgressHandler(new BlinkRunnable(this));
	/**
	 * Posted on the seek bar one second after refreshSeekBar runs while the service is playing.
	 */
	Runnable seekUpdater = new StreamProgressUpdater(this);
	/**
	 * Track-info dialog contents, held in fields so onPrepareDialog can fill dialog 2 from them
	 * and onSaveInstanceState can carry them across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * -1 until onCreate asks ShareHelper for the theme; the share and action-bar calls reuse it.
	 */
	int themeId = -1;
	/**
	 * Item whose details dialog 3 is fetching; it is saved in the bundle so onCreate can tell that
	 * a track-info fetch was in progress.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	
	/**
	 * Builds the sharing label for an item. Without a title, the URI stands in and nothing else is
	 * added. With a title, each non-empty album, artist and year is appended in that order inside
	 * parentheses, and a shoutcast item also gets its URI. Example: title Song, no album, artist
	 * Band, year 1999 gives Song (Band, 1999). A null item formats the listening_to string with an
	 * empty title.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			trackTitle = item.getTitle();
			if (trackTitle == null || trackTitle.length() <= 0) {
				String fileTitle = item.getUri();
				if (fileTitle != null && fileTitle.length() > 0)
					trackTitle = item.getUri();
				else
					trackTitle = "";
			} else {
				String albumTitle = item.getAlbum();
				String trackArtist = item.getArtist();
				String trackYear = item.getYear();
				boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += albumTitle;
						if (hasArtist)
							trackTitle += ", " + trackArtist;
						if (hasYear)
							trackTitle += ", " + trackYear;
					} else if (hasArtist) {
						trackTitle += trackArtist;
						if (hasYear)
							trackTitle += ", " + trackYear;
					} else if (hasYear)
						trackTitle += trackYear;
					trackTitle += ")";
				}
				if (item.isShoutcast()) {
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the position is a
	 * valid index, the item is not a live stream and, for ringtones only, that the device has
	 * telephony. Each failed check shows its own toast. On success the item, playlist id and type
	 * go to SetRingtoneService, whose result comes back to the ringtone receiver. A type other
	 * than the three RingtoneManager ones makes getRingtoneTypeName throw on the paths that name
	 * the type.
	 */
	private void setAsRingtone(int position, int type) {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					if (item.getType().isLiveStream()) {
						String typeName = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
						ringtoneIntent.putExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON copy, passing the age limit in
	 * milliseconds; callers pass 0 or 86400000, which is one day. The outcome arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in the playlist manager receiver, and the second one
	 * triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistIntent = new Intent("quadafen.music.classic.Audio66822.PlaylistManager.action.LOAD", null, this, Audio66822_PlaylistManager.class);
		playlistIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66822_playlist.json");
		playlistIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	/**
	 * Creates the adapter on the first call and otherwise points it at the current playlist. It
	 * then restores the scroll stored by saveListPosition, using row 0 and offset 0 when nothing
	 * was saved. The lv argument only guards the call; the list view is fetched again for the
	 * scroll.
	 */
	void refreshList(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio66822));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Initial sync: an idle service, or a stopped one holding another playlist, starts
			// this list at track 0, while a stopped service on this same playlist stays stopped.
			// Without a service yet, the flag stays set for a later call.
			if (needsInitialSync && playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isStopped() && !sameList)) {
					playTrack(0);
				}
				needsInitialSync = false;
			}
			// Every list refresh also restarts the cache refresh task, so its work follows the
			// list now shown.
			refreshCache();
		}
	}

	/**
	 * Any order other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIndicator(PlayOrder pm) {
		ImageView v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null)
			switch (pm) {
			case SEQUENTIAL:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
	}

	/**
	 * Applies the order to the activity's list and to the service's list. Turning shuffle on
	 * reshuffles the activity's list first. The service's list is reshuffled only when there is no
	 * activity list or hasSameOrder reports a different order. The mode is then stored under
	 * PLAYLIST_MODE, which getPlaylistMode reads back. A toast appears only for non-empty text, so
	 * menu calls that pass null stay silent.
	 */
	private void setPlaylistMode(PlayOrder pm, String toastText) {
		if (playlist != null) {
			playlist.setPlayOrder(pm);
			if (pm == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(pm);
			if (pm == PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(pm);
		SharedPreferences prefs = getSharedPreferences("quadafen.music.classic.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("PLAYLIST_MODE", pm.name());
				prefsEdit.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Unknown modes show the off icon, the same as OFF.
	 */
	void updateRepeatIndicator(RepeatMode rm) {
		ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null)
			switch (rm) {
			case OFF:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
	}

	/**
	 * Sets the mode on the service and on the activity's list separately, since either may be
	 * missing, then stores it under REPEAT_MODE for getRepeatMode. A null or empty toast text
	 * shows nothing.
	 */
	private void setRepeatMode(RepeatMode rm, String toastText) { 
		if (audioService != null)
			audioService.setRepeatMode(rm);
		if (playlist != null)
			playlist.setRepeatMode(rm);
		updateRepeatIndicator(rm);
		SharedPreferences prefs = getSharedPreferences("quadafen.music.classic.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", rm.name());
				prefsEdit.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * One Toast is created lazily and reused, so each message replaces the text of the same toast
	 * instead of making a new one.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Keeps exactly one of the two buttons visible: pause only when playing is true and the
	 * service is on this playlist, play otherwise. Each button is looked up once and then cached.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// True when the cache service holds a local copy of the given track
	boolean isDownloaded(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFinalPath(path)).exists();
	}

	/**
	 * Restarts the cache refresh task, which brings the cache states of the list's tracks in line
	 * with the player and starts queued downloads when caching is allowed.
	 */
	void refreshCache() {
		// Only one refresh task runs at a time: the previous one is cancelled before a new one is
		// started, and onStop cancels the last.
		if (cacheRefreshTask != null)
			cacheRefreshTask.cancel(true);
		cacheRefreshTask = new CacheRefreshTask2(this);
		cacheRefreshTask.execute();
	}

	/**
	 * Marks the index current, hands the whole playlist to the service, saves its state and turns
	 * auto-resume off, then sends the play action with TRACK_INDEX. The item is read from the list
	 * adapter, which must already be set; nothing is sent when the item is null or there is no
	 * service. Clearing trackTitleView makes the next refreshSeekBar set the title from the
	 * service. An unbound activity binds with the same intent, and a bound one refreshes the seek
	 * bar at once.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem item = null;
		item = (AudioItem)getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.saveState();
				audioService.setAutoResume(false);
				Class c = audioService.getClass();
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, c);
				serviceIntent.putExtra("quadafen.music.classic.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: "+type);
		}
		return typeName;
	}

	void setCurrentTime(String time) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	/**
	 * statusText is updated even when the view is missing, so the receivers and the saved state
	 * always see the latest title.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Builds a playlist without calling setTracks, carrying this playlist's id, the stored shuffle
	 * and repeat modes and this class as owner. It publishes that list as the manager's current
	 * playlist, then asks the manager to fill it from the four resource arrays and save the
	 * result. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives. If
	 * the builder returns null, a toast is shown and the list is redrawn with the playlist already
	 * held.
	 */
	final void expandPlaylist() {
		Intent playlistIntent = new Intent("quadafen.music.classic.Audio66822.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio66822_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		final String baseUrl = "Audio66822/playlist_483263_499528_66822";
		Playlist newPlaylist = expander.setId(baseUrl).setSource(PlaylistSource.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			Audio66822_PlaylistManager.setCurrentPlaylist(newPlaylist);
			playlistIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66822_track_files);
			playlistIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66822_track_titles);
			playlistIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66822_track_descriptions);
			playlistIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66822_track_types);
			playlistIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66822_playlist.json");
			playlistIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(playlistIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Preferences decide: when they exist, the stored name, or OFF by default, always yields a
	 * value. The playlist and service fallbacks therefore apply only when getSharedPreferences
	 * returns null. A stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode rm = null;
		SharedPreferences prefs = getSharedPreferences("quadafen.music.classic.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			rm = RepeatMode.valueOf(s);
		}
		if (rm == null) {
			if (playlist != null)
				rm = playlist.getRepeatMode();
			else if (audioService != null)
				rm = audioService.getRepeatMode();
			else
				rm = RepeatMode.OFF;
		}
		return rm;
	}

	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder pm = null;
		SharedPreferences prefs = getSharedPreferences("quadafen.music.classic.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			pm = PlayOrder.valueOf(s);
		}
		if (pm == null) {
			if (playlist != null)
				pm = playlist.getPlayOrder();
			else if (audioService != null)
				pm = audioService.getPlayOrder();
			else
				pm = PlayOrder.SEQUENTIAL;
		}
		return pm;
	}

	/**
	 * Stores the first visible row and its top offset so refreshList can restore the exact scroll;
	 * a top of -40 means that row is scrolled 40 pixels above the list's edge. The player state
	 * and current index are written too when a playlist exists.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);
				edit.putInt("listTop", top);
				if (playlist != null) {
					edit.putString("playerState", playlist.getPlayerState().name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	/**
	 * The player-state receiver relies on this to drop broadcasts meant for other playlists; it is
	 * false whenever the service or the list is missing.
	 */
	final boolean isPlayingThisPlaylist() {
		boolean value = false;
		if (audioService != null && playlist != null)
			value = playlist.isSamePlaylist(audioService.getPlaylist());
		return value;
	}

	/**
	 * Telephony is assumed when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as
	 * none, which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		boolean retVal = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				retVal = false;
		}
		return retVal;
	}

	/**
	 * Picks the share text in order. First comes the service's now-playing text, unless it is the
	 * no-track string, plus the URI for a shoutcast item. Next comes the label of the activity
	 * list's current item, and last a listening-to line with the app name.
	 */
	private Intent buildShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, nowPlaying);
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isShoutcast()) {
				if (text.length() > 0)
					text += " ";
				text += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildTrackLabel(playlist.getCurrentItem());
		}
		if (text.length() == 0)
			text = getString(R.string.listening_to, ShareHelper.getAppName(this, themeId));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Before the options menu exists there is no item to spin, so the request is parked in
	 * refreshPending and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		refreshPending = false;
	}

	/**
	 * The seek bar is looked up on every call because onStop clears it. When the service is on
	 * this playlist and has a track, the maximum and progress come from its duration and position,
	 * with -1 treated as unknown and shown as 0:00. The title is filled if its view was dropped,
	 * and the updater is posted after 1000 ms while playing. A new listener is attached on each
	 * call; for any other playlist the bar is disabled.
	 */
	final void refreshSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingThisPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new StreamSeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The request carries only the file name, so the list to save travels through the manager's
	 * static current-playlist slot, which is set before the service is started.
	 */
	final void savePlaylist() {
		Intent playlistIntent = new Intent("quadafen.music.classic.Audio66822.PlaylistManager.action.SAVE", null, this, Audio66822_PlaylistManager.class);
		playlistIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66822_playlist.json");
		Audio66822_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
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

	/**
	 * Play hands the playlist to the service and starts it at the list's current index, or 0 with
	 * no list; pause and stop only send actions. Prev and next go through the service only when it
	 * plays this list. Otherwise they move the activity list's current index and redraw the rows
	 * without playing.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.saveState();
					Class c = audioService.getClass();
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, c);
					int index = 0;
					if (playlist != null)
						index = playlist.getCurrentIndex();
					serviceIntent.putExtra("quadafen.music.classic.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Class c = audioService.getClass();
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, c);
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Class c = audioService.getClass();
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, c);
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Class c = audioService.getClass();
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, c);
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Class c = audioService.getClass();
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, c);
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(TrackAdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on
				// the list's own order.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				RepeatMode rm = getRepeatMode();
				switch (rm) {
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

	/**
	 * Each menu item carries its list position as item id and its action as group id; the position
	 * is shifted by listOffset into a playlist index. Groups 1 to 4 and 6 are the entries
	 * onCreateContextMenu adds, and the other known groups run the cache and playback actions
	 * below. Unknown groups, and items with id -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();
		if (index != -1) {
			index += listOffset;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled)
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (notificationEnabled)
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (alarmEnabled)
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem menuItem = playlist.getItem(index);
						if (menuItem != null) {
							String trackTitle = buildTrackLabel(menuItem);
							if (trackTitle.length() == 0)
								trackTitle = getString(R.string.listening_to, ShareHelper.getAppName(this, themeId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Track info: the item is parked in pendingInfoItem, and dialog 3 starts the fetch in
			// onPrepareDialog.
			case 6:
				if (playlist != null) {
					AudioItem asset = playlist.getItem(index);
					if (asset != null) {
						asset.getType().isLiveStream();
						pendingInfoItem = asset;
						showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 queue a download of a cacheable, non-live item with autoplay on and
			// off respectively. The request goes through the bound cache service or, when unbound,
			// through a DOWNLOAD intent that starts it.
			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						if (item2.isCacheable() && !item2.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.getUri(), false, true);
							} else {
								Intent intent = new Intent("quadafen.music.classic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("quadafen.music.classic.extra.FROM_URI", item2.getUri());
								intent.putExtra("quadafen.music.classic.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						if (item2.isCacheable() && !item2.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.getUri(), false, false);
							} else {
								Intent intent = new Intent("quadafen.music.classic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("quadafen.music.classic.extra.FROM_URI", item2.getUri());
								intent.putExtra("quadafen.music.classic.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null)
						audioCacheService.cancelDownload(item2.getUri());
				}
				break;
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			// Pause and stop are sent only when the index is the current track of the playlist the
			// service holds.
			case 16:
				boolean xx = false;
				if (audioService != null && playlist != null) {
					Playlist p = audioService.getPlaylist();
					xx = playlist.isSamePlaylist(p) && playlist.isCurrentIndex(index);
				}
				if (xx) {
					audioService.saveState();
					audioService.setAutoResume(false);
					Class c = audioService.getClass();
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, c);
					startService(serviceIntent);
				}
				break;
			case 17:
				boolean xx2 = false;
				if (audioService != null && playlist != null) {
					Playlist p = audioService.getPlaylist();
					xx2 = playlist.isSamePlaylist(p) && playlist.isCurrentIndex(index);
				}
				if (xx2) {
					audioService.saveState();
					audioService.setAutoResume(false);
					Class c = audioService.getClass();
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, c);
					startService(serviceIntent);
				}
				break;
			// Resets the stored progress of the row to 0; if the row is the service's current
			// track, playback also seeks to 0. The rows are redrawn only when a reset was made.
			case 18:
				boolean resetDone = false;
				if (audioService != null && playlist != null) {
					Playlist p = audioService.getPlaylist();
					boolean xx4 = playlist.isSamePlaylist(p) && playlist.isCurrentIndex(index);
					if (xx4) {
						audioService.saveState();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						resetDone = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						resetDone = true;
					}
				}
				if (resetDone) {
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
			// Deletes the cached copy through the bound service or, when unbound, through a DELETE
			// intent.
			case 19:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(item2.getUri());
						} else {
							Intent intent = new Intent("quadafen.music.classic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("quadafen.music.classic.extra.FROM_URI", item2.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls layout is inflated into the stub, and an inflate that returns null hides
		// the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View menuView = stub.inflate();
			if (menuView == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView tv = (TextView)menuView.findViewById(R.id.track_title);
				if (tv != null) {
					try {
						// A color that ColorParser rejects leaves the title at its layout color.
						int color = ColorParser.parse("#bebebe");
						tv.setTextColor(color);
					} catch (IllegalArgumentException e) {
						// Discard exception
					}
				}
			}
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
			shuffleBox.setOnClickListener(this);
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
			repeatBox.setOnClickListener(this);
		if (themeId == -1)
			themeId = ShareHelper.getThemeId((Context)this);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ShareHelper.setupActionBar(ab, false, themer.shouldUseHomeAsUp(this, "classic"));
			ShareHelper.applyTheme(this, ab, themeId);
		}
		ListView lv = getListView();
		registerForContextMenu(lv);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio66822_background_image);
		}
		// restoreTrackInfo becomes true when the bundle shows a track-info dialog open or a fetch
		// pending; it sets maxAge to 0 below.
		boolean restoreTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoreTrackInfo = showingTrackInfo;
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
				restoreTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsInitialSync = true;
		// While the manager is already loading or expanding, no new request is made; its broadcast
		// reaches the receiver, and only the spinner is restored here.
		boolean loading = Audio66822_PlaylistManager.isLoadingOrExpanding(this);
		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio66822_track_types, R.array.Audio66822_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is 0 when a track-info dialog is being restored and one day, 86400000 ms,
				// otherwise.
				long maxAge = 0;
				if (!showingTrackInfo && !restoreTrackInfo)
					maxAge = 86400000;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built directly from the four resource arrays and
				// shown at once.
				PlaylistExpander expander = new PlaylistExpander(this);
				final String baseUrl = "Audio66822/playlist_483263_499528_66822";
				playlist = expander.setId(baseUrl).setTracks(this, R.array.Audio66822_track_files, R.array.Audio66822_track_titles, R.array.Audio66822_track_descriptions, R.array.Audio66822_track_types).setSource(PlaylistSource.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				refreshList(lv);
			}
		} else {
			// On a fresh start the flags are computed here; after recreation the values restored
			// from the bundle stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio66822_track_types, R.array.Audio66822_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio66822_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout ll = (LinearLayout)findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, ll);
		WindowHelper.setup(this);
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) displayRotation = d.getRotation();
	}

	/**
	 * Each entry stores the raw list position as item id so onContextItemSelected can find the row
	 * again, and the group id names the action. The track-info entry appears only when the row has
	 * an item, and the ringtone entry also needs telephony. An invalid index or a missing playlist
	 * leaves the menu without entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = info.position;
		index += listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem asset = playlist.getItem(index);
				if (asset != null) {
					menu.setHeaderTitle(asset.getTitle());
					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony())
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
				if (notificationEnabled)
					menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 0 is the about box. Dialog 2 shows track info and keeps its view in trackInfoView for
	 * onPrepareDialog. Dialog 3 is the indeterminate progress shown while details are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case 2:
			LayoutInflater li = LayoutInflater.from(this);
			trackInfoView = li.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new StreamDismissClickListener(this))
				.setOnCancelListener(new StreamDismissCancelListener(this))
				.create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new StreamCancelTrackInfoListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider gets an intent built now, so it reflects the player at menu creation. The
	 * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier is
	 * shown on it.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
        		ShareActionProvider sap = (ShareActionProvider)shareItem.getActionProvider();
            	if (sap != null) {
            		final String historyFilename = "share_history.xml";
            		sap.setShareHistoryFileName(historyFilename);
            		sap.setShareIntent(buildShareIntent());
            	}
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) 
            	showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Cancels any running info fetch, clears pendingInfoItem and the service reference, then
	 * releases the background image's drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Tapping a row plays that track.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + listOffset;
		if (index >= 0)
			playTrack(index);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
            	Class c = audioService.getClass();
            	Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, c);
            	startService(serviceIntent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before the expansion so refreshList can restore it on
            // the rebuilt list.
            saveListPosition();
        	expandPlaylist();
            handled = true;
            break;
        case R.id.share:
        	startActivity(buildShareIntent());
        	handled = true;
        	break;
        // The shuffle items leave handled false, so after the mode is applied the item still goes
        // to ShareHelper and then to the superclass.
        case R.id.shuffle_mode_on:
        	setPlaylistMode(PlayOrder.SHUFFLE, null);
        	break;
        case R.id.shuffle_mode_off:
        	setPlaylistMode(PlayOrder.SEQUENTIAL, null);
        	break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.OFF, null);
        		handled = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
        		handled = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
        		handled = true;
        	}
        	break;
        case R.id.goto_current_track:
        	if (playlist != null) {
        		// The list scrolls to the current track; with none the "no current track" toast is shown.
        		AudioService service = audioService;
        		if (playlist.isValidIndex(playlist.getCurrentIndex())) {
        			// listOffset is subtracted to turn the playlist index back into a list
        			// position.
        			getListView().setSelection(playlist.getCurrentIndex() - listOffset);
        			handled = true;
        			break;
        		}
        	}
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
        }
        // Items not handled above are offered to ShareHelper and then to the superclass.
        if (!handled) {
	        handled = ShareHelper.handleMenuItem(this, item);
        }
        if (!handled)
        	handled = super.onOptionsItemSelected(item);
        return handled;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// Saving on every pause keeps the scroll that refreshList restores current.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each of the five detail rows, with its heading, rule and text, is shown only when
			// its field is non-empty and hidden otherwise. The title is always shown, using the
			// no-title string when empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}
				View infoHeading;
				View infoLine;
				infoHeading = trackInfoView.findViewById(R.id.artist_heading);
				infoLine = trackInfoView.findViewById(R.id.artist_line);
				TextView infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (infoHeading != null)
						infoHeading.setVisibility(View.VISIBLE);
					if (infoLine != null)
						infoLine.setVisibility(View.VISIBLE);
					if (infoText != null) {
						infoText.setText(trackInfoArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null)
						infoHeading.setVisibility(View.GONE);
					if (infoLine != null)
						infoLine.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
				infoHeading = trackInfoView.findViewById(R.id.album_heading);
				infoLine = trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (infoHeading != null)
						infoHeading.setVisibility(View.VISIBLE);
					if (infoLine != null)
						infoLine.setVisibility(View.VISIBLE);
					if (infoText != null) {
						infoText.setText(trackInfoAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null)
						infoHeading.setVisibility(View.GONE);
					if (infoLine != null)
						infoLine.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
				infoHeading = trackInfoView.findViewById(R.id.year_heading);
				infoLine = trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (infoHeading != null)
						infoHeading.setVisibility(View.VISIBLE);
					if (infoLine != null)
						infoLine.setVisibility(View.VISIBLE);
					if (infoText != null) {
						infoText.setText(trackInfoYear);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null)
						infoHeading.setVisibility(View.GONE);
					if (infoLine != null)
						infoLine.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
				infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (infoHeading != null)
						infoHeading.setVisibility(View.VISIBLE);
					if (infoLine != null)
						infoLine.setVisibility(View.VISIBLE);
					if (infoText != null) {
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null)
						infoHeading.setVisibility(View.GONE);
					if (infoLine != null)
						infoLine.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
				infoHeading = trackInfoView.findViewById(R.id.description_heading);
				infoLine = trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (infoHeading != null)
						infoHeading.setVisibility(View.VISIBLE);
					if (infoLine != null)
						infoLine.setVisibility(View.VISIBLE);
					if (infoText != null) {
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);
						ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// A StreamScrollRunnable is posted to the scroll view, so it runs after
						// the current layout pass.
						if (sv != null)
							sv.post(new StreamScrollRunnable(this, sv));
					}
				} else {
					if (infoHeading != null)
						infoHeading.setVisibility(View.GONE);
					if (infoLine != null)
						infoLine.setVisibility(View.GONE);
					if (infoText != null)
						infoText.setVisibility(View.GONE);
				}
			}
			break;
		// Starts the fetch for pendingInfoItem: live streams by URI through CacheTrackInfoTask,
		// assets through AssetInfoTask, and other files by URI through FileInfoTask. The running
		// task is kept in infoTask so onDestroy can cancel it.
		case 3:
			if (pendingInfoItem != null) {
				AudioItem targetItem = pendingInfoItem;
				if (targetItem.getType().isLiveStream()) {
					pendingInfoItem = targetItem;
					StreamInfoCallback callback = new StreamInfoCallback(this, targetItem);
					CacheTrackInfoTask task = new CacheTrackInfoTask(callback);
					infoTask = task;
					task.execute(targetItem.getUri());
				} else {
					pendingInfoItem = targetItem;
					StreamShowTrackInfoCallback callback = new StreamShowTrackInfoCallback(this, targetItem);
					if (targetItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							// Asset paths are prefixed with the playlist id as a folder: id x and
							// URI a.mp3 open x/a.mp3. A null or empty id uses the URI as is.
							String fileName = targetItem.getUri();
							String foldername = (playlist != null) ? playlist.getId() : null;
							if (foldername != null && !"".equals(foldername))
								fileName = foldername + "/" + fileName;
							AssetFileDescriptor descriptor = getAssets().openFd(fileName);
							task.execute(descriptor);
						} catch (IOException e) {
							// When the asset cannot be opened, the fetch is dropped and
							// StreamShowTrackInfoTask is posted for the item instead.
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null)
								handler.post(new StreamShowTrackInfoTask(this, targetItem));
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						infoTask = task;
						task.execute(targetItem.getUri());
					}
				}
			} else {
				// With no pending item, the error runnable is posted instead of a fetch.
				if (handler != null)
					handler.post(new StreamTrackInfoErrorRunnable(this));
			}
			break;
		}
	}

	/**
	 * Ticks the submenu items that match the stored shuffle and repeat modes each time the menu is
	 * about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu sm = shuffleItem.getSubMenu();
			if (sm != null) {
				int itemId = -1;
				PlayOrder pm = getPlaylistMode();
				if (pm == PlayOrder.SEQUENTIAL)
					itemId = R.id.shuffle_mode_off;
				else
					itemId = R.id.shuffle_mode_on;
				MenuItem item = sm.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu sm = repeatItem.getSubMenu();
			if (sm != null) {
				int itemId = -1;
				RepeatMode rm = getRepeatMode();
				switch (rm) {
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
				MenuItem item = sm.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, an EXPANDED status triggers another expansion and a SAVED status
	 * reloads the saved copy with a one-day age limit. Any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio66822_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 0;
				maxAge = 86400000;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is held until onResume applies it once and clears it.
		savedListState = savedInstanceState.getParcelable("listState");
    }

	@Override
	protected void onResume() {
		super.onResume();
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keys mirror those onCreate reads. The dialog's scroll offset is read from the view only
		// while the dialog shows; otherwise no offset is saved and onCreate defaults it to 0.
		super.onSaveInstanceState(savedInstanceState);
		savedListState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", savedListState);
		if (pendingInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the player and cache services together, but only when the player service is
		// neither bound nor already requested. It then registers each receiver that onStop left
		// null, so each is registered once per start. The seek bar is refreshed last, and while no
		// service is set it is disabled.
		super.onStart();
		LifecycleHelper.onStart(this);
		ShareHelper.updateActionBar(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("quadafen.music.classic.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("quadafen.music.classic.broadcast.STATE_CHANGED");
			intentFilter.addAction("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("quadafen.music.classic.broadcast.POSITION_CHANGED");
			intentFilter.addAction("quadafen.music.classic.broadcast.TRACK_CHANGED");
			intentFilter.addAction("quadafen.music.classic.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio66822$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("quadafen.music.classic.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("quadafen.music.classic.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio66822$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("quadafen.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("quadafen.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("quadafen.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("quadafen.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("quadafen.music.classic.Audio66822.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio66822$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}
		refreshSeekBar();
	}

	@Override
	protected void onStop () {
		// Saves an expandable list unless the manager is still saving or expanding, and cancels
		// the cache task. Both services are unbound only once serviceBound was set. Every receiver
		// is unregistered and nulled so onStart registers it again. The cached title view and seek
		// bar are dropped so they are looked up again, and any spinner is hidden.
		super.onStop();
		if (playlistExpandable) {
			if (!Audio66822_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			unbindService(cacheServiceConnection);
			serviceBound = false;
			bindRequested = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
