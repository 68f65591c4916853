/*
 * Shows a bundled set of tracks as a list, with play, pause, stop, previous and next controls, a
 * seek bar, shuffle and repeat indicators, and context and options menus. onStart binds the
 * playback and cache services and registers four broadcast receivers, which call back into this
 * class to update the controls; onStop unbinds the services and unregisters the receivers. The
 * playlist is either built directly from the track resource arrays or, when expandable, loaded or
 * expanded by the playlist manager service, whose broadcasts install it here and push it to the
 * playback service. Shuffle and repeat modes live in shared preferences and are mirrored onto both
 * the activity's playlist and the service's playlist. Track info fields shown in dialogs are saved
 * and restored when the activity is recreated.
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

public class Audio66929 extends SherlockListActivity implements View.OnClickListener {
	static boolean flagUnused = true;
	
	/**
	 * These ids are passed to showDialog. onCreateDialog builds each dialog once, and
	 * onPrepareDialog fills in the two track info dialogs each time they show.
	 */
	private static final int ABOUT_DIALOG = 0;
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Saved and restored with the instance state. onPrepareDialog fills the info dialog only while
	 * this is true, and onCreate then loads the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * Holds the task from the last refreshCache call; onStop cancels and clears it.
	 */
	private CacheSyncTask2 refreshTask = null;
	/**
	 * The info dialog's content view, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and restored
	 * in onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * Info dialog strings. In onPrepareDialog, a null or empty value hides that field's heading,
	 * line and text. All of them are saved in the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before GETTING_TRACK_INFO_DIALOG is shown,
	 * saved as a parcelable, and cleared when its asset cannot be opened or the activity is
	 * destroyed.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The info fetch task started in onPrepareDialog; onDestroy cancels it.
	 */
	TrackInfoTask currentTask = null;
	/**
	 * True when the track resource arrays go through the playlist manager. It decides in onCreate,
	 * onRestart and onStop whether the manager loads, expands or saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate. The first updateListView that has a playlist and a bound service may then
	 * start track 0, and it clears this flag.
	 */
	boolean pendingRestore = false;
	private boolean configChanging;
	/**
	 * Taken in onRestoreInstanceState, applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true. While it is null,
	 * showRefreshProgress defers the spinner.
	 */
	private MenuItem refreshMenuItem = null;
	/**
	 * Remembers a spinner request made before the refresh item existed. onCreateOptionsMenu
	 * replays it, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item. It follows playlistExpandable when the
	 * activity is created.
	 */
	private boolean needRefreshAction;
	/**
	 * Theme id from ShareHelper.getThemeId, read in onCreate while it is still -1. It is used for
	 * action bar theming and for the app name in share text.
	 */
	int startIndex = -1;
	private ImageView backgroundImage = null;
	/**
	 * The playlist shown in the list. The manager receiver replaces it after a load or an
	 * expansion, and the controls compare it with the service's playlist to decide whether to act
	 * on the service.
	 */
	Playlist playlist = null;
	Audio66929_PlaylistManager pendingPlaylistHolder = null;
	/**
	 * Looked up again on every updateProgress and cleared in onStop, so callers check it for null.
	 */
	SeekBar seekBar;
	/**
	 * Re-read from preferences on every onStart.
	 */
	private StreamMode playerType = StreamMode.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	/**
	 * The last text passed to setTrackTitle. Receivers compare it with the no-track string, and it
	 * is saved in the instance state.
	 */
	String statusText;
	/**
	 * One toast, created on first use and reused by showToast for every message.
	 */
	private Toast toast = null;
	/**
	 * The bound playback service; null until its connection supplies it and after onDestroy.
	 * Almost every control checks it first.
	 */
	AudioService audioService = null;
	private Audio66929$AudioServiceReceiver audioServiceReceiver;
	boolean started;
	/**
	 * serviceBound decides whether onStop unbinds and whether playTrack binds again. bindRequested
	 * stops onStart from binding twice; onStop resets both flags.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	AudioCacheService audioCacheService = null;
	private Audio66929$SetRingtoneReceiver setRingtoneReceiver;
	private Audio66929$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio66929$AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * These flags decide which context menu entries are added and handled, and whether the share
	 * action stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Added to list positions to get playlist indexes, and subtracted for the reverse. With 0,
	 * list rows and playlist indexes are equal.
	 */
	private int trackIndexOffset = 0;
	boolean restartPending = false;
	
	/**
	 * Decides in onCreate whether the action bar shows home as up.
	 */
	private static HomeAsUpPolicy homeAsUpPolicy = new HomeAsUpPolicy();
	
	/**
	 * Created on the main thread, so runnables posted from onPrepareDialog run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation, captured at the end of onCreate.
	 */
	private int displayRotation = -1;
	
	/**
	 * Bound in onStart, or in playTrack when no binding exists yet; unbound in onStop.
	 */
	private ServiceConnection audioServiceConnection 
	= new AudioServiceConnection(this);

	
	/**
	 * The cache service binding, bound and unbound together with the playback service.
	 */
	private ServiceConnection cacheServiceConnection 
	= new CacheServiceConnection6(this);
	
	/**
	 * Drives the blinking of the elapsed time through start and stop, called from
	 * startTimeBlinking and stopTimeBlinking.
	 */
	ProgressHandler shareProvider = new ProgressHandler(new BlinkRunnable2(this));
	
	/**
	 * Posted on the seek bar one second after each updateProgress while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable(this);
	
	/**
	 * True only when a cache service is bound and the non-empty uri's final cache path exists on
	 * disk.
	 */
	static boolean isCached(Audio66929 audio, String uri) {
		return audio.audioCacheService != null && uri != null && uri.length() > 0 
				&& new File(audio.audioCacheService.getFinalPath(uri)).exists();
	}
	
	/**
	 * Hands newPlaylist to the service while keeping the service's current track. If the service's
	 * playlist differs from the activity's playlist but is the same playlist as newPlaylist,
	 * newPlaylist's index is moved to the service's track. If the service's playlist is a
	 * different playlist altogether, the method returns and leaves the service unchanged.
	 * Otherwise newPlaylist takes the service's player state, and the service takes and saves it.
	 */
	static void updateServicePlaylist(Audio66929 audio, Playlist newPlaylist) {
		if (audio.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audio.audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.prepare();
				
				if (!servicePlaylist.isEqualTo(audio.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					int currentTrack = servicePlaylist.getCurrentIndex();
					
					// The service playlist's own index is used only if it points at the item the
					// service is playing. An index of -1 or a mismatched item forces the lookup
					// below, first by item and then by uri.
					if (currentTrack == -1 || !AudioItem.isSameItem(
							servicePlaylist.getItem(currentTrack), 
							audio.audioService.getCurrentItem())) {
						// Look up the service's current item in the new playlist.
						AudioItem audioItem = audio.audioService.getCurrentItem();
						
						if (audioItem != null) {
							currentTrack = newPlaylist.indexOf(audioItem);
							
							if (currentTrack == -1) {
								// Try again by comparing filenames.
								currentTrack = newPlaylist.indexOfUri(
										audioItem.getUri());
							}
						} else {
							currentTrack = -1;
						}
					}
					
					// If the track is not found (-1), newPlaylist keeps its own current index.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				
				// This is also reached when the service playlist equals the activity's, so the new
				// playlist carries the service's state in that case too.
				newPlaylist.setPlayerState(audio.audioService.getState());
			}
			
			// With no service playlist yet, newPlaylist is handed over without index or state
			// changes.
			audio.audioService.setPlaylist(newPlaylist);
			audio.audioService.saveState();
		}
	}
	
	/**
	 * Forces the time visible after stopping, so a blink stopped halfway never leaves it hidden.
	 * Nothing happens before the time view has been looked up.
	 */
	static void stopTimeBlinking(Audio66929 audio) {
		if (audio.shareProvider != null && audio.timeCurrentView != null) {
			audio.shareProvider.stop();
			audio.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Looks the seek bar up again if onStop cleared it, then zeroes the bar and the time text.
	 */
	static void resetProgress(Audio66929 audio) {
		if (audio.seekBar == null) {
			audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
		}
		
		if (audio.seekBar != null) {
			audio.seekBar.setProgress(0);
		}
		
		audio.setCurrentTimeText("0:00");
	}
	
	static void startTimeBlinking(Audio66929 audio) {
		if (audio.shareProvider != null) {
			audio.shareProvider.start();
		}
	}
	
	/**
	 * Redraws both indicators from the modes stored in preferences.
	 */
	static void updateModeIndicators(Audio66929 audio) {
		audio.updateShuffleIndicator(audio.getPlaylistMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}
	
	static void playFirstTrack(Audio66929 audio) {
		audio.playTrack(0);
	}
	
	/**
	 * Starts the cache refresh task, which brings the cache states of the tracks in line with the
	 * player and downloads queued tracks when caching is allowed.
	 */
	void refreshCache() {
		// Creates a new task on every call, because an AsyncTask can be executed only once.
		refreshTask = new CacheSyncTask2();
		refreshTask.audio = this;
		refreshTask.execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// LifecycleHelper sees the back press before the default handling finishes the activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Dispatches the music controls and indicator boxes by view id. Play, pause and stop go to the
	 * service as start intents. Previous and next go to the service only when it holds this
	 * playlist; otherwise they move the activity's own playlist and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		int id = v.getId();
		
		if (id == R.id.play) {
			if (audioService != null) {
				// The service takes and saves the current playlist before the play intent names
				// the index to start. Without a playlist the index sent is 0.
				audioService.setPlaylist(playlist);
				audioService.saveState();
				Intent newIntent = new Intent(audioService.getPlayAction(), 
						null, Audio66929.this, audioService.getClass());
				newIntent.putExtra("quadafen.music.classic.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				newIntent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);

				startService(newIntent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, Audio66929.this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), 
						null, Audio66929.this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(),	null, Audio66929.this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Audio66929.this, 
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), 
						null, Audio66929.this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(TrackAdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Audio66929.this, 
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle_box) {
			// Toggles between two orders; any order other than SEQUENTIAL counts as shuffle on and
			// is switched off.
			if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
				setPlaylistMode(PlayOrder.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(PlayOrder.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat_box) {
			RepeatMode repeatMode = getRepeatMode();

			// Each tap moves one step through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF,
			// with a toast naming the new mode.
			switch (repeatMode) {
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
	
	/**
	 * Context items carry the list row as item id and the action as group id. Adding
	 * trackIndexOffset gives the playlist index; with offset 0, item id 3 acts on track 3. Id -1
	 * and unknown groups go to the superclass. Handled groups return true even when a check skips
	 * the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		
		int position = trackIndexOffset + itemId;
		
		switch (item.getGroupId()) {
		// Groups 1 to 3 set the track as ringtone, notification sound or alarm sound, each only if
		// its flag is on.
		case 1:
			if (ringtoneEnabled) {
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (notificationEnabled) {
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (alarmEnabled) {
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null) {
						String nowPlayingText = buildNowPlayingText(audioItem);
						
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to,
									ShareHelper.getAppName(this, startIndex));
						}
						
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(Audio66929.this, 
								R.string.error_could_not_get_selected_item, 
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio66929.this, 
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Records the item and shows the progress dialog; onPrepareDialog then starts the info
		// fetch for it.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null) {
					audioItem.getType().isLiveStream();
					gettingTrackInfoItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
		// Groups 11 and 12 download a cacheable track that is not a live stream, with autoplay
		// true for 11 and false for 12. Without a bound cache service, the request goes to the
		// cache service as a DOWNLOAD intent.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null && audioItem.isCacheable() 
						&& !audioItem.getType().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.getUri(), false, true);
					} else {
						Intent intent = new Intent("quadafen.music.classic.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("quadafen.music.classic.extra.FROM_URI", audioItem.getUri());
						intent.putExtra("quadafen.music.classic.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null && audioItem.isCacheable() 
						&& !audioItem.getType().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.getUri(), false, false);
					} else {
						Intent intent = new Intent("quadafen.music.classic.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("quadafen.music.classic.extra.FROM_URI", audioItem.getUri());
						intent.putExtra("quadafen.music.classic.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; there is no intent path here.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.getUri());
				}
			}
			break;
		// Groups 14 and 15 both play the chosen track.
		case 14:
			playTrack(position);
			break;
		case 15:
			playTrack(position);
			break;
		// Pause and stop act only when the chosen row is the service's current track in this
		// playlist. Auto-resume is turned off after the service state is saved.
		case 16:
			if (audioService != null && playlist != null 
					&& playlist.isSamePlaylist(audioService.getPlaylist()) 
					&& playlist.isCurrentIndex(position)) {
				audioService.saveState();
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), 
						null, Audio66929.this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null 
					&& playlist.isSamePlaylist(audioService.getPlaylist()) 
					&& playlist.isCurrentIndex(position)) {
				audioService.saveState();
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), 
						null, Audio66929.this, audioService.getClass()));
			}
			break;
		// Rewinds a track. For the playing track the service seeks to 0 and the cached progress is
		// zeroed; for any other track only the cached progress is zeroed. The rows are redrawn
		// only if something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed;
				
				if (playlist.isSamePlaylist(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(position)) {
					audioService.saveState();
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
					}
					
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemUri(position), 0);
					changed = true;
				} else {
					changed = false;
				}
				
				if (changed) {
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		// Deletion uses the bound cache service if there is one, otherwise a DELETE intent.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(audioItem.getUri());
					} else {
						Intent intent = new Intent("quadafen.music.classic.AudioCache.action.DELETE", 
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("quadafen.music.classic.extra.FROM_URI", audioItem.getUri());
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
   /**
    * Builds share text from the title, then artist, album and year in parentheses joined by
    * commas, then the uri for Shoutcast items. For example, title "Song", no artist, album "Best"
    * and year "1999" gives "Song (Best, 1999)". Without a title the uri alone is used. The result
    * always goes through the listening_to format, even when it is empty.
    */
   private String buildNowPlayingText(AudioItem audioItem) {
	   String nowPlayingText = "";
	   
	   if (audioItem != null) {
		   nowPlayingText = audioItem.getTitle();
		   
		   if (nowPlayingText == null || nowPlayingText.length() <= 0) {
			   String trackName = audioItem.getUri();
			   
			   if ((trackName == null) || (trackName.length() <= 0)) {
				   nowPlayingText = "";
			   } else {
				   nowPlayingText = audioItem.getUri();
			   }
		   } else {
			   String trackArtist = audioItem.getArtist();
			   String trackAlbum = audioItem.getAlbum();
			   String trackYear = audioItem.getYear();
			   boolean haveArtist;
			   boolean haveAlbum;
			   boolean haveYear;
			   
			   if ((trackArtist != null) && (trackArtist.length() > 0)) haveArtist = true;
			   else haveArtist = false;
			   
			   if ((trackAlbum != null) && (trackAlbum.length() > 0)) haveAlbum = true;
			   else haveAlbum = false;
			   
			   if ((trackYear != null) && (trackYear.length() > 0)) haveYear = true;
			   else haveYear = false;

			   if (haveArtist || haveAlbum || haveYear) {
				   nowPlayingText += " (";
				   
				   if (haveArtist) {
					   
					   nowPlayingText += trackArtist;
					   
					   if (haveAlbum) {
						   nowPlayingText += ", " + trackAlbum;
					   }
					   
					   if (haveYear) {
						   nowPlayingText += ", " + trackYear;
					   }
				   } else if (haveAlbum) {
					   
					   nowPlayingText += trackAlbum;
					   
					   if (haveYear) {
						   nowPlayingText += ", " + trackYear;
					   }
				   } else if (haveYear) {
					   nowPlayingText += trackYear;
				   }
				   
				   nowPlayingText += ")";
			   }
			   
			   if (audioItem.isShoutcast()) {
				   if (nowPlayingText.length() > 0) nowPlayingText += " ";
				   
				   nowPlayingText += audioItem.getUri();
			   }
		   }
	   }
	   
	   return getString(R.string.listening_to, nowPlayingText);
   }
 

	
   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
    * the item is not a live stream, and, for ringtones only, that the device has telephony. Each
    * failed check shows a toast. On success the item, the playlist id as folder and the type go to
    * SetRingtoneService.
    */
   private void setAsRingtone(int itemIndex, int type) {
	   String externalStorageState = Environment.getExternalStorageState();
	   
	   if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
		   if (playlist != null) {
			   AudioItem audioItem = null;
			   
			   if (playlist.isValidIndex(itemIndex)) {
				   audioItem = playlist.getItem(itemIndex);
			   }
			   
			   if (audioItem != null) {
				   if (audioItem.getType().isLiveStream()) {
					   String ringtoneTypeName = getRingtoneTypeName(type);

					   Toast.makeText(Audio66929.this, 
							   getString(R.string.unable_to_set_live_stream,
									   ringtoneTypeName), Toast.LENGTH_LONG).show();
				   } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
					   Toast.makeText(Audio66929.this, R.string.unable_to_set_ringtone_on_wifi,
							   Toast.LENGTH_LONG).show();
				   } else {
					   Intent intent = new Intent(Audio66929.this, 
							   SetRingtoneService.class);

					   intent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_ITEM", 
							   audioItem);
					   intent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER", 
							   playlist.getId());
					   intent.putExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE", type);
					   startService(intent);
				   }
			   } else {
				   Toast.makeText(Audio66929.this, 
						   R.string.error_could_not_get_selected_item, 
						   Toast.LENGTH_LONG).show();
			   }
		   } else {
			   Toast.makeText(Audio66929.this, 
					   R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		   }
	   } else {
		   String ringtoneTypeName = getRingtoneTypeName(type);
		   
		   Toast.makeText(Audio66929.this, 
				   getString(R.string.unable_to_set_no_external_storage, 
						   ringtoneTypeName), 
						   Toast.LENGTH_LONG).show();
	   }
   }
   
   /**
    * Asks the playlist manager to load the JSON playlist file, with maxCacheAgeMilliseconds as the
    * maximum age extra. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxCacheAgeMilliseconds) {
	   Intent intent = new Intent("quadafen.music.classic.Audio66929.PlaylistManager.action.LOAD", null, 
			   this, Audio66929_PlaylistManager.class);

	   intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", 
			   "Audio66929_playlist.json");
	   intent.putExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMilliseconds);
	   startService(intent);
   }
   
	/**
	 * Creates the adapter on first use, or hands the current playlist to the existing one. It then
	 * restores the scroll saved by savePlaybackPosition and runs the one-time pendingRestore
	 * check.
	 */
	void updateListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) { 
				setListAdapter(new PlaylistAdapter(this, playlist, 
						R.layout.audio_list_row_audio66929));
			} else {
		               PlaylistAdapter adapter 
		               = ((PlaylistAdapter)getListAdapter());
		               
		               if (adapter != null) {
		                     adapter.setPlaylist(playlist);
		               }	            
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			if (pendingRestore && playlist != null && audioService != null) {
				boolean inPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				boolean serviceStopped = audioService.isIdle();
				boolean servicePaused = audioService.isStopped();

				// Track 0 starts when isIdle reports true, or when isStopped reports true and the
				// service holds a different playlist. A service stopped on this same playlist is
				// left alone.
				if (serviceStopped || (servicePaused && !inPlaylist)) {
					playTrack(0);
				}
				
				// Cleared even when nothing started, so later list updates never start playback.
				pendingRestore = false;
			}
		}
	}
	
	/**
	 * Any order other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlayOrder playlistMode) {
		ImageView shuffleIndicator 
		= (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));	
			}
		}
	}

	
	/**
	 * Applies the order to the activity's playlist and to the service's playlist, shuffling each
	 * when shuffle turns on. It then stores the order name under PLAYLIST_MODE and shows the
	 * message if it is not empty.
	 */
	private void setPlaylistMode(PlayOrder playlistMode, String messageText) {
		if (this.playlist != null) {
			this.playlist.setPlayOrder(playlistMode);
			
			if (playlistMode == PlayOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playlistMode);
			
			// The service playlist is shuffled again only when there is no activity playlist, or
			// hasSameOrder reports that its order differs from the activity's.
			if ((playlistMode == PlayOrder.SHUFFLE) && ((this.playlist == null 
					|| (!servicePlaylist.hasSameOrder(this.playlist))))) {
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(playlistMode);
		
		// These are the same preferences that getPlaylistMode reads first.
		SharedPreferences prefs = getSharedPreferences(
				"quadafen.music.classic.AudioActivity", MODE_PRIVATE);
			
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(
						"PLAYLIST_MODE", playlistMode.name());
				prefsEditor.commit();
			}
		}
		
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}
	
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator 
		= (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));	
			}
		}
	}
	
	
	/**
	 * Sets the mode on the service and the playlist, redraws the indicator, and stores the mode
	 * name under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (this.playlist != null) {
			this.playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences(
				"quadafen.music.classic.AudioActivity", MODE_PRIVATE);
			
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(
						"REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}
	
	/**
	 * Null or empty text shows nothing; otherwise the single toast's text is replaced and shown.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(Audio66929.this, "", 
					Toast.LENGTH_SHORT);
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Shows pause instead of play only when isPlaying is true and the service holds this playlist.
	 * A playing state from another playlist still shows play.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean servicePlayingPlaylist = isPlaying && isServicePlayingPlaylist();
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (servicePlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);		
		if (pauseButton != null) {
			if (servicePlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Marks the position current, hands the playlist to the service and starts the service at that
	 * index. It returns early if the adapter has no item at the position. If the service is not
	 * yet bound, the start intent is also used to bind it; otherwise progress is refreshed at
	 * once.
	 */
	private void playTrack(int position) {
		if (playlist != null) playlist.setCurrentIndex(position);
		
		// Needs the list adapter, which updateListView sets.
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
		
		if (audioItem == null) return;
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.saveState();
			audioService.setAutoResume(false);
			
			Intent startServiceIntent = new Intent(audioService.getPlayAction(), 
					null, Audio66929.this, audioService.getClass());
			startServiceIntent.putExtra("quadafen.music.classic.extra.TRACK_INDEX", position);
			startService(startServiceIntent);
			// Makes updateProgress() look the title view up and set it again.
			trackTitleView = null;
			
			if (!serviceBound) {
				bindRequested = true;
				// bindRequested is set here too, so onStart does not bind a second time.
				bindService(startServiceIntent, audioServiceConnection, 
						Context.BIND_AUTO_CREATE);
			} else {
				updateProgress();
			}
		}
	}
	
	private void setTotalTimeText(String timeText) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		
		if (timeTotalView != null) {
			timeTotalView.setText(timeText);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	/**
	 * The view is looked up once and kept; if the layout lacks it, nothing is set.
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
	 * statusText is recorded even when the view is missing, so comparisons and saved state still
	 * see the text.
	 */
	final void setTrackTitle(String titleText) {
		statusText = titleText;

		if (trackTitleView == null) 
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}
	
	/**
	 * Builds a playlist with the fixed id and the stored modes, and hands it to the manager with
	 * an EXPAND intent. The intent names the four track resource arrays, the JSON file and
	 * save-after-expanding. The spinner shows until PLAYLIST_EXPANDED or an expanding error
	 * arrives. If build returns null, a toast is shown and the list is redrawn with the existing
	 * playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("quadafen.music.classic.Audio66929.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio66929_PlaylistManager.class);

		Playlist audioList = new PlaylistExpander(this)
		.setId("Audio66929/playlist_483263_499528_66929")
		.setSource(PlaylistSource.AUTOMATIC)
		.setPlayOrder(getPlaylistMode())
		.setRepeatMode(getRepeatMode())
		.setOwner(getClass().getName())
		.build();

		if (audioList != null) {
			// Set before the EXPAND intent goes out; the receivers read the result back through
			// getCurrentPlaylist.
			Audio66929_PlaylistManager.setCurrentPlaylist(audioList);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Audio66929_track_files);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Audio66929_track_titles);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Audio66929_track_descriptions);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Audio66929_track_types);
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", 
					"Audio66929_playlist.json");
			intent.putExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(Audio66929.this, R.string.unable_to_expand_playlist, 
					Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}
	
	/**
	 * Reads REPEAT_MODE with OFF as the default, and valueOf throws on a name that is not a
	 * RepeatMode. The playlist, service and OFF fallbacks are reached only if getSharedPreferences
	 * returns null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"quadafen.music.classic.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", 
							RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.getRepeatMode();
			else if (audioService != null) {
				 repeatMode = audioService.getRepeatMode();
			} else repeatMode = RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default, and valueOf throws on an unknown name.
	 * The fallbacks are reached only if getSharedPreferences returns null.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playlistMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"quadafen.music.classic.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null) {
			playlistMode = PlayOrder.valueOf(
					prefs.getString("PLAYLIST_MODE", 
							PlayOrder.SEQUENTIAL.name()));
		}
		
		if (playlistMode == null) {
			if (playlist != null) playlistMode = playlist.getPlayOrder();
			else if (audioService != null) {
				 playlistMode = audioService.getPlayOrder();
			} else playlistMode = PlayOrder.SEQUENTIAL;
		}
		
		return playlistMode;
	}
	
	/**
	 * Stores the first visible row and its top offset for updateListView, plus the playlist's
	 * player state and current index. For example, row 5 scrolled 12 pixels above the list top
	 * saves listIndex 5 and listTop -12.
	 */
	private void savePlaybackPosition() {
		int index = getListView().getFirstVisiblePosition();
		View listItemView = getListView().getChildAt(0);
		int top = (listItemView == null) ? 0 : listItemView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				
				if (playlist != null) {
					editor.putString("playerState", 
							playlist.getPlayerState().name());
					editor.putInt("currentTrack", 
							playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	/**
	 * True when both exist and isSamePlaylist matches them, whether or not the service is actually
	 * playing.
	 */
	final boolean isServicePlayingPlaylist() {
		return audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(
						audioService.getPlaylist());
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Prefers the service's now-playing text, skipping the no-track placeholder, and appends the
	 * uri for Shoutcast items. With no service track, the text is built from the playlist's
	 * current item. If the text is still empty, it names the app.
	 */
	private Intent createShareIntent() {
		String nowPlayingText = "";
		
		if (audioService != null && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			
			if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
				nowPlayingText = getString(R.string.listening_to, trackTitle);
			}

			AudioItem audioItem = audioService.getCurrentItem();
				
			if (audioItem != null) {
				if (audioItem.isShoutcast()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					
					nowPlayingText += audioItem.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
		}
		
		if (nowPlayingText.length() == 0) {
			nowPlayingText = getString(R.string.listening_to,
					ShareHelper.getAppName(this, startIndex));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		
		return shareIntent;
	}
	
	/**
	 * Shows the spinner on the refresh item if the menu exists; otherwise it sets
	 * refreshInProgress so that onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	
	/**
	 * Also clears any deferred request, so a later menu creation shows no spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		refreshInProgress = false;
	}
	
	/**
	 * Brings the seek bar, times, title and buttons in line with the service. The bar is enabled
	 * only while the service holds this playlist. A position or duration of -1 shows 0:00. While
	 * the service plays, progressUpdater is posted one second later.
	 */
	final void updateProgress() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
			
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// The title is set again only when the view reference is null, as after
					// playTrack or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
			
					int currentPosition = audioService.getPosition();
					
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// A new listener is attached on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener3(
						this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Puts the current playlist in the manager's slot before starting the SAVE intent for the JSON
	 * file; the manager confirms with PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("quadafen.music.classic.Audio66929.PlaylistManager.action.SAVE", null, 
				this, Audio66929_PlaylistManager.class);
		intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", 
				"Audio66929_playlist.json");
		Audio66929_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id.
			musicControls.setInflatedId(-1);
			View inflatedView = musicControls.inflate();
			
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			} else {
				TextView titleView 
				= (TextView)inflatedView.findViewById(R.id.track_title);

				if (titleView != null) {
					try {
						// A color string that ColorParser rejects leaves the default title color.
						titleView.setTextColor(ColorParser.parse(
								"#bebebe"));
					} catch (IllegalArgumentException iae) {
						// Keep the default text color.
					}
				}
			}
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		View shuffleIndicatorLayout 
		= findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicatorLayout != null )
			shuffleIndicatorLayout.setOnClickListener(this);
		View repeatIndicatorLayout = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicatorLayout != null )
			repeatIndicatorLayout.setOnClickListener(this);
		
		// On a new instance this is still -1, so the theme id is read at each creation.
		if (startIndex == -1) {
			startIndex = ShareHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			ShareHelper.setupActionBar(actionBar, false, 
					homeAsUpPolicy.shouldUseHomeAsUp(this,
							"classic"));
			ShareHelper.applyTheme(this, actionBar, startIndex);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, 
					getResources(), 
					R.drawable.audio66929_background_image);
		}
		
		// Restore the saved state, if we have one.
		boolean restoringTrackInfo;
		
		// Restores the track info and status fields written by onSaveInstanceState.
		// restoringTrackInfo is true if an info fetch was pending or the dialog was showing.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			gettingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			
			restoringTrackInfo = gettingTrackInfoItem != null ? true : showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null) setTrackTitle(statusText);
				// These three flags are restored whether or not a status text was saved.
				refreshInProgress = savedInstanceState.getBoolean(
						"StartProgressWhenActionReady");
				needRefreshAction = savedInstanceState
						.getBoolean("NeedRefreshAction");
				playlistExpandable = savedInstanceState.getBoolean(
						"PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		pendingRestore = true;
		
		// If the manager is not already loading, the playlist is either loaded through the manager
		// or built directly. Otherwise the running load is left alone.
		if (!Audio66929_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio66929_track_types, 
					R.array.Audio66929_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 60*60*24*1000 = 86,400,000 ms, one day. It is 0 while track
				// info is showing or being restored.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ?
						(60L * 60L * 24L * 1000L) : 0L);
			} else {
				// Non-expandable tracks become the playlist immediately, built from the four
				// resource arrays with the stored modes, and the list is shown at once.
				playlist = new PlaylistExpander(this)
				.setId("Audio66929/playlist_483263_499528_66929")
				.setTracks(this, 
						R.array.Audio66929_track_files, 
						R.array.Audio66929_track_titles, 
						R.array.Audio66929_track_descriptions, 
						R.array.Audio66929_track_types)
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
				updateListView(listView);
			}
		} else {
			// During a running load, a fresh launch recomputes the expandable flags, while a
			// recreated activity keeps the restored ones.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio66929_track_types, 
						R.array.Audio66929_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// A running expansion gets its spinner back, deferred until the menu exists.
			if (Audio66929_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// While this activity is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this,
				(LinearLayout)findViewById(R.id.contentLayout));
		WindowHelper.setup(this);
		
		Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null) displayRotation = display.getRotation();

	}
	
	/**
	 * For a valid row, adds track info, ringtone (only with telephony), notification, alarm and
	 * share entries. Each entry uses the row position as item id and the action as group id, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + trackIndexOffset;

		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 
						0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, 
						info.position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(2, 
						info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(3, info.position, 
						0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, info.position, 
						0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Each dialog is built once per id; the content for each showing is set in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;
		
		switch (id) {
		case ABOUT_DIALOG:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);

			trackInfoView = factory.inflate(
					R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogClickListener(
					this))
			.setOnCancelListener(new DialogCancelListener3(this))
			.create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TaskCancelListener(
					this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Inflates the list menu, then the default menu. The share provider gets the share intent
	 * built at this moment. The refresh item stays only when needRefreshAction is set, and any
	 * spinner request deferred by showRefreshProgress is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		MenuItem shareMenuItem;
		
		if (shareMenuEnabled) {
			shareMenuItem = menu.findItem(R.id.share);
			
			if (shareMenuItem != null) {
				ShareActionProvider provider 
				= (ShareActionProvider)shareMenuItem.getActionProvider();
				
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
		
	@Override
	protected void onDestroy() {
		// Cancels the info task and drops the references to the service, the pending item and the
		// background image's drawables.
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService destroyingService = audioService;

		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		
		gettingTrackInfoItem = null;
		audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Converts the row to a playlist index with trackIndexOffset; negative indexes are
		// ignored.
		int trackIndex = position + trackIndexOffset;
		
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// True means handled here; other items go to ShareHelper and then to the superclass.
		// Shuffle items are applied and still passed on. Repeat items without a playlist are
		// passed on without acting.
		boolean activityManagesShareIntent;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, Audio66929.this, audioService.getClass()));
			}
			activityManagesShareIntent = true;
			break;
		case R.id.refresh:
			// The list position is saved first, so updateListView can restore it after expanding.
			savePlaybackPosition();
			expandPlaylist();
			activityManagesShareIntent = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			activityManagesShareIntent = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			activityManagesShareIntent = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			activityManagesShareIntent = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				activityManagesShareIntent = true;
			} else activityManagesShareIntent = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				activityManagesShareIntent = true;
			} else activityManagesShareIntent = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				activityManagesShareIntent = true;
			} else activityManagesShareIntent = false;
			break;
		case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentItem() != null) {
				// The playlist index is turned back into a list row by subtracting
				// trackIndexOffset.
				getListView().setSelection(playlist.getCurrentIndex() - trackIndexOffset);
				activityManagesShareIntent = true;
				break;
			}
			
			Toast.makeText(Audio66929.this, 
					R.string.no_current_track, 
					Toast.LENGTH_LONG).show();
			activityManagesShareIntent = true;
			break;
		default:
			activityManagesShareIntent = false;
		}
		
		return activityManagesShareIntent 
				|| ShareHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// Saves the list position and track state every time the activity leaves the foreground.
		savePlaybackPosition();
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Fills each info field, and hides the field's heading, line and text when its value is
		// empty.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(
						R.id.title_text);

				if (titleText != null) {
					if ((trackInfoTitle != null) 
							&& (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) 
						&& (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) 
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) 
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) 
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null) 
						artistLine.setVisibility(View.GONE);
					if (artistText != null) 
						artistText.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) 
						&& (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) 
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) 
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) 
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null) 
						albumLine.setVisibility(View.GONE);
					if (albumText != null) 
						albumText.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) 
						&& (trackInfoYear.length() > 0)) {
					if (yearHeading != null) 
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) 
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) 
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null) 
						yearLine.setVisibility(View.GONE);
					if (yearText != null) 
						yearText.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) 
						&& (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null 
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) 
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) 
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView
								.findViewById(R.id.scrollview);
						
						// Posted so that it runs after the view takes the new text;
						// ScrollRunnable2 receives this activity and the scroll view.
						if (scrollView != null) 
							scrollView.post(new ScrollRunnable2(this, 
									scrollView));
					}
				} else {
					if (descriptionHeading != null) 
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) 
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) 
						descriptionText.setVisibility(View.GONE);
				}
			}
			
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Chooses the fetch by item kind: CacheTrackInfoTask with ShoutcastInfoCallback for
			// live streams, AssetInfoTask for assets, and FileInfoTask otherwise.
			AudioItem trackInfoItem = gettingTrackInfoItem;
			
			if (trackInfoItem != null) {
				if (trackInfoItem.getType().isLiveStream()) {
					gettingTrackInfoItem = trackInfoItem;
					
					ShoutcastInfoCallback shoutcastCallback = new ShoutcastInfoCallback(this, 
							trackInfoItem);
					
					CacheTrackInfoTask fileInfoTask 
					= new CacheTrackInfoTask(shoutcastCallback);
					currentTask = fileInfoTask;
					fileInfoTask.execute(new String[] { trackInfoItem.getUri() });
				} else {
					gettingTrackInfoItem = trackInfoItem;
					TrackInfoCallback2 trackInfoCallback = new TrackInfoCallback2(this, 
							trackInfoItem);
					
					if (trackInfoItem.isAsset()) {
						AssetInfoTask fileInfoTask 
						= new AssetInfoTask(trackInfoCallback);
						currentTask = fileInfoTask;

						try {
							String trackFilename = trackInfoItem.getUri();
							// A missing playlist goes down the same IOException path as an asset
							// that cannot be opened.
							if (playlist == null) throw new IOException("Playlist not loaded");
							String assetFolder = playlist.getId();
							String assetFilename;
							
							// The asset path is the playlist id as folder plus the file name; for
							// example, id "x" and file "a.mp3" gives "x/a.mp3". An empty id uses
							// the bare file name.
							if (assetFolder == null || "".equals(assetFolder)) assetFilename =  trackFilename;
							else assetFilename = assetFolder + "/" 
									+ trackFilename;
							
							AssetFileDescriptor afd 
							= getAssets().openFd(assetFilename);
							fileInfoTask.execute(new AssetFileDescriptor[] {
									afd
							});
						} catch (IOException e) {
							// On failure the task and item are cleared, and a TrackInfoRunnable is
							// posted for the item.
							e.printStackTrace();
							currentTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) handler.post(new TrackInfoRunnable(this, 
									trackInfoItem));
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(
								trackInfoCallback);
						currentTask = fileInfoTask;
						fileInfoTask.execute(new String[] { 
								trackInfoItem.getUri() });
					}
				}
			} else {
				// With no item to fetch, an error runnable is posted instead.
				if (handler != null) handler.post(new TrackInfoErrorRunnable2(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes every time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleModeMenuItem = menu.findItem(
				R.id.shuffle_mode);
		
		if (shuffleModeMenuItem != null) {
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem menuItem = subMenu.findItem(
						(getPlaylistMode() == PlayOrder.SEQUENTIAL)
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}
		
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatModeMenuItem != null) {
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatModeMenuItemId;
				
				switch (repeatMode) {
				case OFF:
					repeatModeMenuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeMenuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeMenuItemId = R.id.repeat_mode_all;
					break;
				default:
					repeatModeMenuItemId = R.id.repeat_mode_off;
				}
				
				MenuItem menuItem = subMenu.findItem(repeatModeMenuItemId);
				
				if (menuItem != null) menuItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}	
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist, an EXPANDED status triggers another expansion and SAVED a
		// reload with a one-day maximum age; other statuses do nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Audio66929_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(60L * 60L * 24L * 1000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only stored here; onResume applies it to the list and clears it.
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
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the list scroll, the pending info item, the info strings with the dialog's current
		// scroll offset, the refresh flags and the status text for onCreate to restore.
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		if (gettingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					gettingTrackInfoItem);
		}
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ShareHelper.updateActionBar(getSupportActionBar(), startIndex);
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Both services are bound once; bindRequested blocks repeat binds until onStop resets it.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			Intent intent = new Intent("quadafen.music.classic.audio.action.START", 
					null, Audio66929.this, AudioService.class);
			intent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if it is not already registered, and onStop clears them
		// all.
		if (audioServiceReceiver == null) {
			IntentFilter serviceStateFilter = new IntentFilter(
					"quadafen.music.classic.broadcast.STATE_CHANGED");
			serviceStateFilter.addAction(
					"quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceStateFilter.addAction(
					"quadafen.music.classic.broadcast.POSITION_CHANGED");
			serviceStateFilter.addAction(
					"quadafen.music.classic.broadcast.TRACK_CHANGED");
			serviceStateFilter.addAction(
					"quadafen.music.classic.broadcast.ERROR");
			serviceStateFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio66929$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver,
					serviceStateFilter);
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"quadafen.music.classic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quadafen.music.classic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio66929$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"quadafen.music.classic.Audio66929.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"quadafen.music.classic.Audio66929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"quadafen.music.classic.Audio66929.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"quadafen.music.classic.Audio66929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"quadafen.music.classic.Audio66929.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio66929$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}
		
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(
					"quadafen.music.classic.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// This receiver gets its activity through a field rather than a constructor.
			audioCacheServiceReceiver = new Audio66929$AudioCacheServiceReceiver();
			audioCacheServiceReceiver.audio = this;
			registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}
		
		// While audioService is null, this only disables the seek bar.
		updateProgress();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved unless a save is already running.
		if (playlistExpandable && !Audio66929_PlaylistManager
				.isSaving(this)) {
			savePlaylist();
		}
		
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		
		// Both services are unbound together, and the flags reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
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
		
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Dropping the view references makes the next updateProgress look them up again and set
		// the service's title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService leavingService = audioService;
	}
}
