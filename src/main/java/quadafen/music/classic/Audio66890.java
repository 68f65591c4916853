/*
 * Shows a fixed playlist of audio tracks, defined by resource arrays, with player controls bound
 * to an AudioService and an AudioCacheService. onCreate either builds the playlist directly or
 * asks the Audio66890_PlaylistManager service to load or expand a JSON copy;
 * PlaylistManagerReceiver then installs the result and hands it to the audio service. onStart
 * binds both services and registers three receivers, and onStop reverses all of it. Playback
 * commands go to the service as started intents built from its action strings. The service's state
 * broadcasts come back through AudioServiceReceiver to the seek bar, time labels, title and
 * play/pause buttons. Shuffle and repeat modes are persisted in the
 * "quadafen.music.classic.AudioActivity" preferences and read back on each use.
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

public class Audio66890 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Holds the latest background cache-state task started by refreshCacheStates; onStop cancels
	 * it and clears the reference.
	 */
	private CacheRefreshTaskAlt2 cacheRefreshTask;
	private View trackInfoView;
	
	/**
	 * Added to a list row position to get a playlist index. For example, row 3 with offset 0 is
	 * track 3; goto_current_track subtracts it back.
	 */
	private int listOffset;

	/** Playlist that the adapter is using (same object as later set to the audio service when playing) */
	Playlist playlist;

	AudioCacheStore playlistAdapter;

	/** The music player seek bar in the viewer at the bottom */
	SeekBar progressBar;
	/** The elapsed time widget in the player viewer at the bottom */
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	
	/** The player's state and progress can be observed with this service through a local BroadcastReceiver */
	AudioService audioService;

	/** This action bar theme */
	int themeId = -1;

	/** Type of audio player */
	private StreamMode playerType = StreamMode.STREAM;
	
	/** Cached song title value */
	String statusText;
	/**
	 * Track info dialog values. They are saved in onSaveInstanceState, restored in onCreate and
	 * shown by onPrepareDialog, where a null or empty field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** The currently shown status toast */
	private Toast statusToast = null;

	/** The audio service's state and progress can be observed with this receiver */
	private Audio66890$AudioServiceReceiver audioServiceReceiver;
	
	/** The running track info task */
	TrackInfoTask playlistTask;

	/** To keep track of whether this activity is managing an audio service connection */
	boolean serviceBound = false;
	/** To keep track of whether a connection to the audio service has been requested */
	private boolean bindRequested = false;
	/** Receives the broadcasts of the playlist manager */
	private Audio66890$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Gates for the ringtone, notification and alarm entries of the context menu and for both
	 * share paths. None of them is reassigned in this class, so each stays on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	static boolean firstRun = true;
	/**
	 * Decides, for the "classic" key, whether the action bar shows home-as-up; a single instance
	 * is shared by all activities of this class.
	 */
	private static HomeAsUpPolicy classicModeChecker = new HomeAsUpPolicy();

	private Audio66890$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
	 * and cleared.
	 */
	private Parcelable listState;
	boolean serviceStarted;
	/**
	 * True when the manager service builds the playlist from resources rather than onCreate
	 * building it directly. It also drives the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * The refresh action item, or null before the menu exists or once the action has been removed.
	 */
	private MenuItem refreshMenuItem;

	/** Audio cache service, if connected */
	AudioCacheService audioCacheService;

	/** Set while the activity is recreated for a configuration change */
	private boolean retainingConfig;

	/** Flag that the refresh progress is to be shown as soon as the refresh action exists */
	private boolean progressPending;
	
	/** Flag that indicates that the refresh action is shown */
	private boolean needRefreshAction;

	/**
	 * Started while the service is paused, and stopped when it prepares, plays or stops.
	 */
	ProgressHandler loadingSpinner = new ProgressHandler(new BlinkTask(this));

	/** Track info popup data */
	AudioItem pendingTrackInfoItem;
	/**
	 * True while the track info dialog is showing. Together with pendingTrackInfoItem, it drops
	 * the playlist max age in onCreate to 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Created with the activity on the main thread, so the posted fallback and error tasks run
	 * there.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Scroll offset of the track info dialog, kept across recreation.
	 */
	int trackInfoScrollY;

	/** Helper for keeping track of orientation changes */
	private int displayRotation = -1;

	/** Start playing the first track once the track list is shown */
	boolean needsInitialSeek;

	/**
	 * Executed occasionally to increment the seek position
	 */
	Runnable progressRunnable = new ProgressUpdateTask(this);
	
	boolean resumePending = false;

	/**
	 * Connection for the playback service. It is bound in onStart and in playTrack, and unbound in
	 * onStop.
	 */
	private ServiceConnection serviceConnection = new PlaybackServiceConnection(this);

	/**
	 * Connection for the cache service, bound and unbound together with the playback one.
	 */
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection5(this);

	/**
	 * Looked up lazily; updatePlayPauseButtons keeps exactly one of the pair visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Builds the listening-to text for an item: the title, then album, artist and year inside
	 * parentheses, each present only when non-empty and joined by ", ". Example: title "Song", an
	 * empty album, artist "B" and year "2001" give "Song (B, 2001)". Shoutcast items append a
	 * space and the URI. With no title, the URI alone is used, and a null item or an empty URI
	 * gives an empty string. The result is always passed through the listening_to format string.
	 */
	private String buildTrackLabel(AudioItem _audioItem) {
		String trackFullInfo = "";
		if (_audioItem != null) {
			String s = _audioItem.getTitle();
			if (s != null && s.length() > 0) {
				trackFullInfo = s;
    			String firstAlbum = _audioItem.getAlbum();
    			String firstArtist = _audioItem.getArtist();
    			String year = _audioItem.getYear();
    			boolean hasAlbum = firstAlbum != null && firstAlbum.length() > 0;
    			boolean hasArtist = firstArtist != null && firstArtist.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			if (hasAlbum || hasArtist || hasYear) {
    				String extraInfo = "";
    				trackFullInfo += " (";
    				if (hasAlbum) {
    					extraInfo += firstAlbum;
    					if (hasArtist) {
    						extraInfo += ", " + firstArtist;
    					}
    					if (hasYear) {
    						extraInfo += ", " + year;
    					}
    				} else if (hasArtist) {
    					extraInfo += firstArtist;
    					if (hasYear) {
    						extraInfo += ", " + year;
    					}
    				} else if (hasYear) {
    					extraInfo += year;
    				}
    				extraInfo += ")";
    				trackFullInfo += extraInfo;
    			}
    			if (_audioItem.isShoutcast()) {
    				if (trackFullInfo.length() > 0) {
    					trackFullInfo += " ";
    				}
    				trackFullInfo += _audioItem.getUri();
    			}
			} else {
				String uri = _audioItem.getUri();
				trackFullInfo = uri != null && uri.length() > 0 ? _audioItem.getUri() : "";
			}
		}
		return getString(R.string.listening_to, trackFullInfo);
	}

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not live, and that telephony exists for the ringtone type. The
     * first failing check shows a long toast and nothing else happens. On success
     * SetRingtoneService receives the item, the playlist id as folder and the type. ringtoneType
     * must be one of the three types getRingtoneTypeName maps, since it throws on the paths that
     * name the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
    			AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    			if (audioItem != null) {
    				if (audioItem.getType().isLiveStream()) {
    					Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
    							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
    					toast.show();
    				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    					Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
    					toast.show();
    				} else {
    					Intent intent = new Intent(this, SetRingtoneService.class);
    					intent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_ITEM", audioItem);
    					intent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
    					intent.putExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    					startService(intent);
    				}
    			} else {
    				Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
    				toast.show();
    			}
    		} else {
    			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
    			toast.show();
    		}
    	} else {
    		Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
    				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
    		toast.show();
    	}
    }

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeInMillis. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
	 * outcomes.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
    	Intent loadIntent = new Intent("quadafen.music.classic.Audio66890.PlaylistManager.action.LOAD",
    			null, this, Audio66890_PlaylistManager.class);
    	loadIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66890_playlist.json");
    	loadIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(loadIntent);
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
     * Play, pause and stop go to the audio service as started intents and do nothing while the
     * service is unbound. Previous and next go to the service only when it is playing this
     * playlist. Otherwise they move the local playlist's selection and redraw the list, or show a
     * toast when there is no playlist. The indicator boxes toggle shuffle and cycle repeat from
     * OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
	public void onClick(final View view) {
    	if (view != null) {
    		final int id = view.getId();
	    	if (id == R.id.play) {
	    		if (audioService != null) {
	    			// The playlist is handed over and saved before the play intent, so the service
	    			// starts from this playlist's current index, or 0 when there is no playlist.
	    			audioService.setPlaylist(playlist);
	    			audioService.saveState();
	    			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			playIntent.putExtra("quadafen.music.classic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	    			playIntent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
	    			startService(playIntent);
	    		}
	    	} else if (id == R.id.pause) {
	    		if (audioService != null) {
	    			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	    		}
	    	} else if (id == R.id.stop) {
	    		if (audioService != null) {
	    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    		}
	    	} else if (id == R.id.prev) {
	    		if (isServicePlayingPlaylist()) {
	    			startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	    		} else if (playlist != null) {
	    			playlist.previous();
	    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
	    		} else {
	    			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
	    			toast.show();
	    		}
	    	} else if (id == R.id.next) {
	    		if (isServicePlayingPlaylist()) {
	    			startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	    		} else if (playlist != null) {
	    			playlist.advance(TrackAdvanceReason.MANUAL);
	    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
	    		} else {
	    			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
	    			toast.show();
	    		}
	    	} else if (id == R.id.indicator_shuffle_box) {
    			if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
    				setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			} else {
    				setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
	    	} else if (id == R.id.indicator_repeat_box) {
	    		RepeatMode repeatMode = getRepeatMode();
	    		switch (repeatMode) {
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
	    				// Ignore for unknown modes
	    		}
	    	}
    	}
    }

    /**
     * The item id is the list row, as added by onCreateContextMenu, and the group id selects the
     * action. Every group handled below returns true, even when a guard such as a missing playlist
     * makes it do nothing; unknown groups go to the superclass. An item id of -1 also goes to the
     * superclass.
     */
    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
    	boolean done = false;
    	final int itemId = item.getItemId();
		if (itemId != -1) {
			// Row plus offset, the same index onCreateContextMenu checked before adding the
			// entries.
			int position = listOffset + itemId;
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
	        	    	}
					break;
				case 2:
					if (notificationSoundEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;
	        	case 4:
	        	{
	        		// Shares the label of the long-pressed track rather than the playing one,
	        		// falling back to the app name when the label is empty.
	        		if (shareEnabled) {
		        		Intent shareIntent = null;
		        		if (playlist != null) {
		        			AudioItem audioItem = playlist.getItem(position);
		        			if (audioItem != null) {
			        			String shareContentInfo = buildTrackLabel(audioItem);
					    		if (shareContentInfo.length() == 0) {
					    			shareContentInfo = getString(R.string.listening_to, ShareHelper.getAppName(this, themeId));
					    		}
			        			shareIntent = new Intent(Intent.ACTION_SEND);
							    shareIntent.setType("text/plain");
							    shareIntent.putExtra(Intent.EXTRA_TEXT, shareContentInfo);
		        			} else {
		    	    			Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
		    	    			toast.show();
		        			}
		        		} else {
		        			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
		        			toast.show();
		        		}
		        		if (shareIntent != null) {
		        			startActivity(shareIntent);
		        		}
	        		}
	        		break;
	        	}
				case 6:
				{
					if (playlist != null) {
	    				AudioItem audioItem = playlist.getItem(position);
	    				if (audioItem != null) {
	    					audioItem.getType().isLiveStream();
	    					pendingTrackInfoItem = audioItem;
	    					// Keeps the item for onPrepareDialog, which starts the background info
	    					// lookup as this progress dialog is shown.
	    					showDialog(DIALOG_TRACK_INFO_PLAYLIST);
	    				}
	    			}
	    			break;
				}
	        	case 11:
	    			// Download track and start playing automatically
	    			if (playlist != null) {
	    				AudioItem audioItem = playlist.getItem(position);
	    				if (audioItem != null) {
	    					// Only cacheable, non-live items are downloaded. The bound cache
	    					// service is called directly; when it is unbound, a DOWNLOAD intent
	    					// starts the service instead.
	    					if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
	    						if (audioCacheService != null) {
	    							audioCacheService.download(audioItem.getUri(), false, true);
	    						} else {
	    							Intent downloadIntent = new Intent("quadafen.music.classic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    							downloadIntent.putExtra("quadafen.music.classic.extra.FROM_URI", audioItem.getUri());
	    							downloadIntent.putExtra("quadafen.music.classic.extra.AUTOPLAY", true);
	    							startService(downloadIntent);
	    						}
	    					}
	    				}
	    			}
	    			break;
	    		case 12:
	    			// Download track without playing it automatically
	    			if (playlist != null) {
	    				AudioItem audioItem = playlist.getItem(position);
	    				if (audioItem != null) {
	    					if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
	    						if (audioCacheService != null) {
	    							// Same as group 11, but passing false where 11 passes true,
	    							// matching the AUTOPLAY extra of the intent path.
	    							audioCacheService.download(audioItem.getUri(), false, false);
	    						} else {
	    							Intent downloadIntent = new Intent("quadafen.music.classic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    							downloadIntent.putExtra("quadafen.music.classic.extra.FROM_URI", audioItem.getUri());
	    							downloadIntent.putExtra("quadafen.music.classic.extra.AUTOPLAY", false);
	    							startService(downloadIntent);
	    						}
	    					}
	    				}
	    			}
	    			break;
	    		case 13:
	    			// Cancel download
	    			if (playlist != null && audioCacheService != null) {
	    				AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
	    			}
	    			break;
	        	case 14:
					// Start listening
	    			playTrack(position);
	    			break;
	    		case 15:
	    			playTrack(position);
	    			break;
	    		case 16:
					// Pause
	    			if (audioService != null && playlist != null) {
	    				// Pause and stop act only when the row is the current track of the
	    				// playlist the service is playing; auto-resume is turned off before the
	    				// command is sent.
	    				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    				boolean isThisTrack = false;
	    				if (isThisPlaylist) {
	    					isThisTrack = playlist.isCurrentIndex(position);
	    				}
	    				if (isThisPlaylist && isThisTrack) {
		    				audioService.saveState();
		    				audioService.setAutoResume(false);
		    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	    				}
	    				
	    			}
	    			break;
	    		case 17:
					// Stop
	    			if (audioService != null && playlist != null) {
	    				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    				boolean isThisTrack = false;
	    				if (isThisPlaylist) {
	    					isThisTrack = playlist.isCurrentIndex(position);
	    				}
	    				if (isThisPlaylist && isThisTrack) {
		    				audioService.saveState();
		    				audioService.setAutoResume(false);
		    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    				}
	    			}
	    			break;
	    		case 18:
					// Restart
	    			if (audioService != null && playlist != null) {
	    				// Restart: for the service's current track, seek to 0 and reset its cached
	    				// progress. For any other track, only reset the cached progress, which
	    				// needs the bound cache service. The list redraws only if progress was
	    				// reset.
	    				boolean stoppedServiceTrack = false;
	    				boolean updatedCache = false;
	    				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    				boolean isThisTrack = false;
	    				if (isThisPlaylist) {
	    					isThisTrack = playlist.isCurrentIndex(position);
	    					if (isThisTrack) {
		    					audioService.saveState();
		    					audioService.setAutoResume(false);
			    				audioService.seekTo(0);
				    			if (audioCacheService != null) {
				    				audioCacheService.setProgress(playlist.getItemUri(position), 0);
				    			}
				    			stoppedServiceTrack = true;
				    			updatedCache = true;
	    					}
	    				}
	    				if (!stoppedServiceTrack && audioCacheService != null) {
	    					audioCacheService.setProgress(playlist.getItemUri(position), 0);
	    					updatedCache = true;
	    				}
	    				if (updatedCache) {
		    				BaseAdapter adapter = (BaseAdapter) getListAdapter();
		                    if (adapter != null) {
		                    	adapter.notifyDataSetChanged();
		                    }
	    				}
	    			}
					break;
	    		case 19:
	    			// Delete the downloaded track
	    			if (playlist != null) {
	    				AudioItem audioItem = playlist.getItem(position);
	    				if (audioItem != null) {
	    					if (audioCacheService != null) {
	    						audioCacheService.deleteCached(audioItem.getUri());
	    					} else {
								Intent deleteIntent = new Intent("quadafen.music.classic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("quadafen.music.classic.extra.FROM_URI", audioItem.getUri());
								startService(deleteIntent);
	    					}
	    				}
	    			}
	    			break;
	    		default:
	    			return super.onContextItemSelected(item);
	        }
			done = true;
		} else {
    		done = super.onContextItemSelected(item);
    	}
    	return done;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        
        // Set up the audio player
        ViewStub playButtonPlaceholder = (ViewStub) findViewById(R.id.music_controls);
        if (playButtonPlaceholder != null) {
        	playButtonPlaceholder.setLayoutResource(R.layout.music_controls);
        	// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
        	playButtonPlaceholder.setInflatedId(-1);
        	View view = playButtonPlaceholder.inflate();
        	if (view == null) {
        		playButtonPlaceholder.setVisibility(View.GONE);
        	} else {
        		TextView trackTitle = (TextView) view.findViewById(R.id.track_title);
        		if (trackTitle != null) {
	        		try {
	        			// A parse failure is swallowed, leaving the layout's own text color.
	        			trackTitle.setTextColor(ColorParser.parse("#bebebe"));
	        		} catch (IllegalArgumentException e) {
	        		}
        		}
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
        if (prevButton == null) {
        } else {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton == null) {
        } else {
            nextButton.setOnClickListener(this);
        }

        View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorBox != null) {
        	shuffleIndicatorBox.setOnClickListener(this);
        }
        
        View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorBox != null) {
        	repeatIndicatorBox.setOnClickListener(this);
        }
        
        // Resolved once; -1 means the theme is not yet known.
        if (themeId == -1) {
        	themeId = ShareHelper.getThemeId(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ShareHelper.setupActionBar(actionBar, false, classicModeChecker.shouldUseHomeAsUp(this, "classic"));
        	ShareHelper.applyTheme(this, actionBar, themeId);
        }
        
        // Show audio list
        final ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	ImageLoader.load(backgroundImage, getResources(), R.drawable.audio66890_background_image);
        }

        // These keys match the ones written by onSaveInstanceState.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	final AudioItem popupItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (popupItem != null) {
        		pendingTrackInfoItem = popupItem;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		final String lastNowPlayingText = savedInstanceState.getString("StatusText");
    		if (lastNowPlayingText != null) {
    			statusText = lastNowPlayingText;
    			setTrackTitle(lastNowPlayingText);
    		}
        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Lets the first refreshTrackList with a bound service start track 0 when nothing suitable
        // is playing.
        needsInitialSeek = true;

        if (!Audio66890_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio66890_track_types, R.array.Audio66890_track_files);
        	if (playlistExpandable) {
        		// 24*60*60*1000 is 86,400,000 ms, one day. With a track info popup showing or
        		// pending, the age is 0.
        		final long maxAgeInMillis = !showingTrackInfo && pendingTrackInfoItem == null ? 24*60*60*1000 : 0;
        		// Flag that refresh is needed
        		needRefreshAction = true; 
        		loadPlaylist(maxAgeInMillis);
        	} else {
        	    // For a playlist that is not expandable, it is built synchronously from the
        	    // resource arrays with the stored shuffle and repeat modes.
        	    final Playlist localList = new PlaylistExpander(this).setId("Audio66890/playlist_483263_499528_66890")
        	    	.setTracks(this, R.array.Audio66890_track_files, R.array.Audio66890_track_titles, 
        	    			R.array.Audio66890_track_descriptions, R.array.Audio66890_track_types)
        	    	.setSource(PlaylistSource.AUTOMATIC)
					.setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        	    playlist = localList;
                refreshTrackList(listView);
        	}
        } else {
			// The manager is busy. On a fresh start, decide again whether the refresh action is
			// needed; after recreation, the restored flags stand.
			if (savedInstanceState == null) {
	        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio66890_track_types, R.array.Audio66890_track_files);
        		// Flag that refresh is needed
        		needRefreshAction = playlistExpandable; 
			}
        	if (Audio66890_PlaylistManager.isExpanding(this)) {
        		// Shown now, or deferred through progressPending until the refresh menu item
        		// exists.
        		showRefreshProgress();
        	}
        }

        // The volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		WindowHelper.setup(this);

    	// Records the display rotation at creation in displayRotation.
    	WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display!=null) {
			displayRotation = display.getRotation();
		}
    }
    
	/**
	 * Builds the long-press menu only for a valid track. Each entry's item id is the list row, and
	 * its group id selects the action in onContextItemSelected: 6 is track info (only for a
	 * non-null item), 1 ringtone (only with telephony), 2 notification, 3 alarm and 4 share.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int listRowIndex = info.position;
        int index = listRowIndex + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
        	AudioItem audioItem = playlist.getItem(index);
            if (audioItem == null) {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
            	menu.setHeaderTitle(audioItem.getTitle());
            	menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }

			if (ringtoneEnabled && hasTelephony()) {
	    		menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
	    		menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
	    		menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
	    		menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
    	}
    }

	/**
	 * Creates each dialog once; the content shown each time is filled in onPrepareDialog. The
	 * track-info progress dialog is cancelled through LoadTaskCancelListenerAlt, and id 0 is the
	 * about dialog. The info dialog's inflated view is kept in trackInfoView, so onPrepareDialog
	 * and onSaveInstanceState can reach its fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO_PLAYLIST:
			{
				final ProgressDialog tempDialog = new ProgressDialog(this);
				dialog = tempDialog;
		        tempDialog.setMessage(getString(R.string.getting_track_info));
		        tempDialog.setIndeterminate(true);
		        tempDialog.setOnCancelListener(new LoadTaskCancelListenerAlt(this));
				break;
			}
	        case 0:
	        {
	        	dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			}
	        case DIALOG_TRACK_INFO_SHOW:
	        {
		    	LayoutInflater inflater = LayoutInflater.from(this);
		    	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

	        	dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogOkListenerAlt(this))
                    .setOnCancelListener(new DialogCancelListenerAlt(this))
                    .create();
            	break;
	        }
	        default:
	        	dialog = super.onCreateDialog(id);
		}
		return dialog;
    }
	
	/**
	 * The share provider receives an intent built from the track current at menu creation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
		if (shareMenuEnabled) {
	        MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null) {
			    	provider.setShareHistoryFileName("share_history.xml");
			    	provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only when needed. A progress request made before the menu
		// existed, held in progressPending, is shown now.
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

    /**
     * Cancels a running track info task, drops the service and popup references, and clears the
     * background image's drawables and reference.
     */
    @Override
    protected void onDestroy() {
    	LifecycleHelper.onDestroy(this);
        super.onDestroy();
		final AudioService audioService = this.audioService;
        
        if (playlistTask != null) {
    		playlistTask.cancel(true);
    		playlistTask = null;
    	}
        
    	pendingTrackInfoItem = null;
    	
    	this.audioService = null;

        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id)
    {
    	// Negative indices are ignored; a click starts that track.
    	int index = listOffset + position;
    	if (index >= 0) {
	        playTrack(index);
    	}
        super.onListItemClick(l, v, position, id);
    }
        
	/**
	 * Handled items set done. The shuffle items leave it false, so after the mode change the item
	 * is still offered to ShareHelper.handleMenuItem and then to the superclass. Repeat items
	 * count as handled only when there is a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
    {        
    	boolean done = false;
        switch (item.getItemId()) {
	        case R.id.stop:
	        	if (audioService != null) {
	        		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        	}
	        	done = true;
	        	break;
	        case R.id.refresh:
	        	// The list position is saved first, so it can be restored after the expanded
	        	// playlist replaces the list.
	        	savePlaybackPosition();
	        	expandPlaylist();
	        	done = true;
	        	break;
	        case R.id.share:
	        	Intent shareIntent = createShareIntent();
	        	startActivity(shareIntent);
	        	done = true;
	        	break;
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(PlayOrder.SHUFFLE, null);
	        	break;
	        case R.id.shuffle_mode_off:
	        	setShuffleMode(PlayOrder.SEQUENTIAL, null);
	        	break;
	        case R.id.repeat_mode_off:
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.OFF, null);
	        		done = true;
	        	}
	        	break;
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ONE_TRACK, null);
	        		done = true;
	        	}
	        	break;
	        case R.id.repeat_mode_all:
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
	        		done = true;
	        	}
	        	break;
	        // Scrolls to the current track, or tells that there is none.
	        case R.id.goto_current_track:
				if (playlist != null) {
					final AudioService audioService = this.audioService;
					if (playlist.isValidIndex(playlist.getCurrentIndex())) {
						// List rows are playlist indices minus listOffset. A missing playlist or
						// an invalid current index falls through to the toast.
						getListView().setSelection(playlist.getCurrentIndex() - listOffset);
						done = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;
			default:
				break;
        }
        if (!done) {
        	done = ShareHelper.handleMenuItem(this, item);
        }
        if (!done) {
        	done = super.onOptionsItemSelected(item);
        }
    	return done;
    }

	@Override
    protected void onPause() {
    	LifecycleHelper.onPause(this);
        super.onPause();
        
        // Saves the list scroll and the player state each time the activity leaves the foreground.
        savePlaybackPosition();

    	// Clears the flag set by onRetainNonConfigurationInstance.
    	retainingConfig = false;
    }
    
	/**
	 * For the info dialog, fills in the title, or a no-title message. The artist, album, year,
	 * shoutcast and description sections each show only when their value is non-empty; otherwise
	 * heading, line and text are hidden. For the progress dialog, starts the background lookup for
	 * pendingTrackInfoItem and keeps the task in playlistTask, so onDestroy can cancel it.
	 */
	@Override
	protected void onPrepareDialog (int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_SHOW) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
	
					{
						View headingView = trackInfoView.findViewById(R.id.artist_heading);
						View lineView = trackInfoView.findViewById(R.id.artist_line);
						TextView deeperTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (deeperTextView != null) {
								deeperTextView.setText(trackInfoArtist);
								deeperTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (deeperTextView != null) {
								deeperTextView.setVisibility(View.GONE);
							}
						}
					}
					
					{
						View headingView = trackInfoView.findViewById(R.id.album_heading);
						View lineView = trackInfoView.findViewById(R.id.album_line);
						TextView deeperTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
						
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (deeperTextView != null) {
								deeperTextView.setText(trackInfoAlbum);
								deeperTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (deeperTextView != null) {
								deeperTextView.setVisibility(View.GONE);
							}
						}
					}
	
					{
						View headingView = trackInfoView.findViewById(R.id.year_heading);
						View lineView = trackInfoView.findViewById(R.id.year_line);
						TextView deeperTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
						
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (deeperTextView != null) {
								deeperTextView.setText(trackInfoYear);
								deeperTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (deeperTextView != null) {
								deeperTextView.setVisibility(View.GONE);
							}
						}
					}
	
					
					{
						View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView deeperTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (deeperTextView != null) {
								deeperTextView.setText(trackInfoShoutcast);
								deeperTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (deeperTextView != null) {
								deeperTextView.setVisibility(View.GONE);
							}
						}
					}
	
					
					{
						View headingView = trackInfoView.findViewById(R.id.description_heading);
						View lineView = trackInfoView.findViewById(R.id.description_line);
						TextView deeperTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
						
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (deeperTextView != null) {
								deeperTextView.setText(trackInfoDescription);
								deeperTextView.setVisibility(View.VISIBLE);
								ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the saved scroll offset is applied after layout.
									scrollView.post(new ScrollToPositionTaskAlt(this, scrollView));
								}
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (deeperTextView != null) {
								deeperTextView.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PLAYLIST) {
			final AudioItem implicitPendingItem = pendingTrackInfoItem;
			if (implicitPendingItem != null) {
				// Live streams are queried by URI through CacheTrackInfoTask, assets through an
				// asset file descriptor, and other items by file URI.
				if (implicitPendingItem.getType().isLiveStream()) {
					pendingTrackInfoItem = implicitPendingItem;
					StreamInfoCallback2 streamInfoCallback = new StreamInfoCallback2(this, implicitPendingItem);
					CacheTrackInfoTask remoteInfoTask = new CacheTrackInfoTask(streamInfoCallback);
					playlistTask = remoteInfoTask;
					remoteInfoTask.execute(implicitPendingItem.getUri());
				} else {
					pendingTrackInfoItem = implicitPendingItem;
					final TrackInfoCallbackAlt trackInfoCallback = new TrackInfoCallbackAlt(this, implicitPendingItem);
					if (implicitPendingItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
						playlistTask = assetInfoTask;
						try {
				        	String playbackPath = implicitPendingItem.getUri();
				        	String folder = playlist != null ? playlist.getId() : null;
				        	// The asset path is the playlist id folder plus the URI; for example,
				        	// folder "f" and URI "t.mp3" give "f/t.mp3". With no id or an empty
				        	// id, the URI is used as it is.
				        	if (folder != null && !"".equals(folder)) {
				        		playbackPath = folder + '/' + playbackPath;
				        	}
							AssetFileDescriptor fd = getAssets().openFd(playbackPath);
							assetInfoTask.execute(fd);
						} catch (IOException e) {
							// If the asset cannot be opened, the task and pending item are cleared
							// and a fallback task is posted with the item.
							e.printStackTrace();
							playlistTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoFallbackTaskAlt(this, implicitPendingItem));
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
						playlistTask = fileInfoTask;
						fileInfoTask.execute(implicitPendingItem.getUri());
					}
				}
			} else {
				// With no pending item, an error toast is posted instead of starting a lookup.
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoErrorToastAlt(this));
				}
			}
		}
    }

	/**
	 * Checks the submenu entry for the stored shuffle and repeat modes. An unknown shuffle mode
	 * checks "on", and an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update status for item(s)
    	MenuItem item = menu.findItem(R.id.shuffle_mode);
    	if (item != null) {
    		SubMenu submenu = item.getSubMenu();
    		if (submenu != null) {
    	    	int subItemToCheckId = -1;

    	    	PlayOrder shuffleMode = getShuffleMode();
    	    	switch (shuffleMode) {
					case SEQUENTIAL:
						subItemToCheckId = R.id.shuffle_mode_off;
						break;
					case SHUFFLE:
						subItemToCheckId = R.id.shuffle_mode_on;
						break;
					default:
						subItemToCheckId = R.id.shuffle_mode_on;
    	    	}
    	    	
    	    	item = submenu.findItem(subItemToCheckId);
    			if (item != null) {
    				item.setChecked(true);
    			}
    		}
    	}
    	item = menu.findItem(R.id.repeat_mode);
    	if (item != null) {
    		SubMenu submenu = item.getSubMenu();
    		if (submenu != null) {
    	    	int subItemToCheckId = -1;

    	    	RepeatMode repeatMode = getRepeatMode();
    	    	switch (repeatMode) {
					case OFF:
						subItemToCheckId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subItemToCheckId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemToCheckId = R.id.repeat_mode_all;
						break;
					default:
						subItemToCheckId = R.id.repeat_mode_off; // Default to off
    	    	}
    	    	
	    		item = submenu.findItem(subItemToCheckId);
				if (item != null) {
					item.setChecked(true);
				}
    		}
    	}
	    boolean base = super.onPrepareOptionsMenu(menu);
	    return base;
	}
	
	/**
	 * For manager-built playlists, follows the manager's saved status: EXPANDED expands again, and
	 * SAVED reloads the file if it is at most one day old. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio66890_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
        		final long maxAgeInMillis = 24*60*60*1000;
        		loadPlaylist(maxAgeInMillis);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applied in onResume, once the list is ready, and then cleared.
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
		// Marks that the activity is being recreated; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys that onCreate and onRestoreInstanceState read back. The dialog scroll offset
	 * is written only while the info dialog shows; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View trackInfoDialogView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoDialogView != null) {
				trackInfoScrollY = trackInfoDialogView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

    /**
     * Binds both services and registers the three receivers, each only when not already done, so
     * repeated onStart calls before onStop don't register twice. bindRequested blocks a second
     * bind while a requested connection is still pending. The seek bar is refreshed last.
     */
    @Override
    protected void onStart() {
    	super.onStart();

        LifecycleHelper.onStart(this);

    	ShareHelper.updateActionBar(getSupportActionBar(), themeId);
        
    	playerType = PodcastPreferences.getPlayerType(this);
    	
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
    		Intent serviceIntent = new Intent("quadafen.music.classic.audio.action.START", null, this, AudioService.class);
    		serviceIntent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
        	bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        	bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("quadafen.music.classic.broadcast.STATE_CHANGED");
            intentFilter.addAction("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quadafen.music.classic.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quadafen.music.classic.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quadafen.music.classic.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio66890$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("quadafen.music.classic.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quadafen.music.classic.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio66890$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("quadafen.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("quadafen.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("quadafen.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("quadafen.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("quadafen.music.classic.Audio66890.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new Audio66890$PlaylistManagerReceiver(this);
	        if (playlistManagerReceiver != null) {
	        	registerReceiver(playlistManagerReceiver, intentFilter);
	        }
        }
        
        // Brings the seek bar, times and buttons up to date with the service as the activity
        // becomes visible.
        updateSeekBar();
    }
        
    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache task, unbinds both services only when serviceBound is set, and unregisters
     * the receivers.
     */
    @Override 
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio66890_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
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
        
        // Nulling these views makes the next updates look them up again, and makes updateSeekBar
        // reset the title.
        trackTitleView = null;
        progressBar = null;
		hideRefreshProgress();

		LifecycleHelper.onStop(this);
    }

	@Override
	protected void onUserLeaveHint() {
		final AudioService audioService = this.audioService;
	}
	
    /**
     * Selects the track in the local playlist. If the adapter has an item at that position and the
     * service is connected, it hands the playlist to the service with auto-resume off and starts
     * playback at that index. The index is used both as a playlist index and as an adapter
     * position.
     */
    private void playTrack(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
        if (audioItem != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.saveState();
        	audioService.setAutoResume(false);
	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    	intent.putExtra("quadafen.music.classic.extra.TRACK_INDEX", index);
	    	startService(intent);

	    	// Clearing the title view lets updateSeekBar take the title from the service.
	    	trackTitleView = null;

	    	// Without a binding, the play intent itself is used to bind; otherwise the seek bar
	    	// updates now.
	    	if (!serviceBound) {
	    		bindRequested = true;
	    		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	    	} else {
	    		updateSeekBar();
	    	}
        }
    }

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
	        totalTimeView = (TextView) findViewById(R.id.time_total);
		}
        if (totalTimeView != null) {
        	totalTimeView.setText(timeString);
        }
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	final void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
	        currentTimeView = (TextView) findViewById(R.id.time_current);
		}
        if (currentTimeView != null) {
    		currentTimeView.setText(timeString);
        }
	}

	final void setTrackTitle(String trackTitle) {
		// statusText is updated even when the view is missing, so the title survives in the saved
		// state.
		statusText = trackTitle;
		if (trackTitleView == null) {
	        trackTitleView = (TextView) findViewById(R.id.track_title);
		}
        if (trackTitleView != null) {
        	trackTitleView.setText(trackTitle);
        }
	}
	
	/**
	 * Gives the manager an empty playlist with this activity's id, modes and owner through its
	 * static current-playlist slot. It then sends the resource ids of the track files, titles,
	 * descriptions and types for the manager to fill, and asks for a save to the JSON file
	 * afterwards. The refresh progress shows until PLAYLIST_EXPANDED or an expansion error hides
	 * it. If the builder returns null, a toast appears and the list is redrawn with the existing
	 * playlist.
	 */
	final void expandPlaylist() {
    	final Intent expandIntent = new Intent("quadafen.music.classic.Audio66890.PlaylistManager.action.EXPAND",
    			null, getApplicationContext(), Audio66890_PlaylistManager.class);
        final Playlist playlistToBeAssigned = new PlaylistExpander(this)
        	.setId("Audio66890/playlist_483263_499528_66890")
	    	.setSource(PlaylistSource.AUTOMATIC)
	    	.setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode())
	    	.setOwner(getClass().getName()).build();
        if (playlistToBeAssigned != null)
        {
        	Audio66890_PlaylistManager.setCurrentPlaylist(playlistToBeAssigned);
        	expandIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66890_track_files);
            expandIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66890_track_titles);
            expandIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66890_track_descriptions);
            expandIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66890_track_types);
			expandIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66890_playlist.json");
			expandIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showRefreshProgress();
        } else {
			Toast toast = Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG);
			toast.show();
			refreshTrackList(getListView());
        }	
	}
	
	/**
	 * Reads the stored mode, defaulting to OFF. valueOf either returns a constant or throws on an
	 * unknown name, so the fallback to the playlist, then the service, then OFF runs only when
	 * preferences is null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("quadafen.music.classic.AudioActivity", 0);
        if (preferences != null) {
        	repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and a SEQUENTIAL default.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("quadafen.music.classic.AudioActivity", 0);
        if (preferences != null) {
        	shuffleMode = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE",
        			PlayOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlayOrder();
			}
			else if (audioService != null) {
				shuffleMode = audioService.getPlayOrder();
			} else {
				shuffleMode = PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private void savePlaybackPosition() {
		// Save the list position and the playback state
		final int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		// Example: a first visible row 5 scrolled 40 px above the top stores listIndex 5 and
		// listTop -40, which refreshTrackList passes to setSelectionFromTop. These go in the
		// activity's own preferences, not in the shared mode file.
		final int top = view == null ? 0 : view.getTop();
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					final String statusString = playlist.getPlayerState().name();
	    			editor.putString("playerState", statusString);
	    			editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
        	}
        }
	}
	
	/**
	 * The gate for most player UI updates: the service is connected, there is a playlist, and
	 * isSamePlaylist holds between it and the service's playlist.
	 */
	final boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** True when the cache holds the downloaded file of the track. */
	final boolean isCached(String uri) {
		// False while the cache service is unbound; otherwise it checks that a file exists at the
		// final path the service reports.
		return audioCacheService != null && new File(audioCacheService.getFinalPath(uri)).exists();
	}

	/** Brings the cache states of the tracks in line with playback, in the background. */
	final void refreshCacheStates() {
		// Each call creates a new task; onStop cancels only the most recent one.
		cacheRefreshTask = new CacheRefreshTaskAlt2();
		cacheRefreshTask.activity = this;
		cacheRefreshTask.execute();
	}

    private boolean hasTelephony() {
    	// Telephony is assumed when no TelephonyManager is available; otherwise any phone type
    	// other than NONE counts.
    	boolean phoneMode = true;
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			phoneMode = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return phoneMode;
    }
	
	/**
	 * Share text priority: first the service's now-playing text, when it has a track and the text
	 * isn't the no-track string, with the URI appended for shoutcast items. Next comes the label
	 * of the playlist's current item. If the text is still empty, the app name goes into the
	 * listening_to format.
	 */
	private Intent createShareIntent() {
		String shareContentInfo = "";
		if (audioService != null && audioService.hasTrack()) {
			String currentNowPlayingText = audioService.getNowPlayingText();
			if (currentNowPlayingText != null && currentNowPlayingText.length() > 0 &&
					!currentNowPlayingText.equals(getString(R.string.no_track))) {
				shareContentInfo = getString(R.string.listening_to, currentNowPlayingText);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.isShoutcast()) {
					if (shareContentInfo.length() > 0) {
						shareContentInfo += " ";
					}
					shareContentInfo += audioItem.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareContentInfo = buildTrackLabel(playlist.getCurrentItem());
		}
		if (shareContentInfo.length() == 0) {
			shareContentInfo = getString(R.string.listening_to, ShareHelper.getAppName(this, themeId));
		}
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_TEXT, shareContentInfo);
		return shareIntent;
	}

	/**
	 * If the refresh item isn't there yet, the request is remembered, and onCreateOptionsMenu
	 * shows it when the item is created.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Clears both the progress view and any pending request.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Disables the seek bar unless the service plays this playlist. Otherwise it sets the maximum
	 * to the duration and shows the position and total time; an unknown value of -1 shows as 0 and
	 * 0:00. The title is set only when trackTitleView was reset. While playing, progressRunnable
	 * is scheduled one second later, and a fresh listener is attached on each call.
	 */
	final void updateSeekBar() {
		// Update seek bar
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				progressBar.setEnabled(true);
				if (audioService.hasTrack()) {
					progressBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}
	            progressBar.setOnSeekBarChangeListener(new SeekBarListenerAlt(this));
	            updatePlayPauseButtons(audioService.isPlaying());
			} else {
            	progressBar.setEnabled(false);
            }
		}
	}

	/**
	 * The manager reads the static current playlist, so it is set before the save request is
	 * started.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("quadafen.music.classic.Audio66890.PlaylistManager.action.SAVE",
				null, this, Audio66890_PlaylistManager.class);
		saveIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66890_playlist.json");
		Audio66890_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands a new playlist to the audio service, keeping the service's current track selected in it.
	 */
	final void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a playlist that differs from the activity's (by isEqualTo) and
		// isSamePlaylist fails against the new one, nothing is handed over. Otherwise the new
		// playlist keeps the service's current index if that index still points at the service's
		// current item; if not, the item is looked up in the new playlist, first by item and then
		// by URI. Example: index -1 and a current item whose URI sits at position 2 selects 2.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied onto the new playlist before the handover
				// and save.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.saveState();
		}
	}
	
	/**
	 * Unknown modes show the off icon.
	 */
	final void updateShuffleIndicator(PlayOrder shuffleMode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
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
	 * Applies the mode to the activity's playlist and reshuffles it when shuffling. The service's
	 * playlist gets the mode too, but is reshuffled only when its order differs from the
	 * activity's, or when there is no local playlist. The mode is then persisted under
	 * PLAYLIST_MODE, which getShuffleMode reads, and a non-empty message is shown as a toast.
	 */
	private void setShuffleMode(PlayOrder shuffleMode, String statusMessage) {
		if (playlist != null) {
			playlist.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlistLocal = null;
		if (audioService != null) {
			playlistLocal = audioService.getPlaylist();
		}
		if (playlistLocal != null) {
			playlistLocal.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE) {
				if (playlist != null) {
					if (!playlistLocal.hasSameOrder(playlist)) {
						playlistLocal.shuffle();
					}
				} else {
					playlistLocal.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("quadafen.music.classic.AudioActivity", 0);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString("PLAYLIST_MODE", shuffleMode.name());
        		editor.commit();
        	}
        }
        if (statusMessage != null && statusMessage.length() > 0) {
        	showToast(statusMessage);        	
        }
	}

	final void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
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
	 * Follows the same pattern: service, playlist, indicator, the REPEAT_MODE preference, then an
	 * optional toast. A null statusMessage, as the options menu passes, shows nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = getSharedPreferences("quadafen.music.classic.AudioActivity", 0);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString("REPEAT_MODE", repeatMode.name());
        		editor.commit();
        	}
        }
        if (statusMessage != null && statusMessage.length() > 0) {
        	showToast(statusMessage);
        }
	}

	/**
	 * Creates the adapter on first use, otherwise points it at the current playlist, then restores
	 * the scroll saved by savePlaybackPosition.
	 */
	final void refreshTrackList(final ListView listView) {
    	if (listView != null) {
        	if (getListAdapter() == null) {
        		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio66890));
        	} else {
        		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        		if (adapter != null) {
        			adapter.setPlaylist(playlist);
        		}
			}

		    SharedPreferences preferences = getPreferences(0);
		    if (preferences != null) {
        		final int index = preferences.getInt("listIndex", 0);
        		final int top = preferences.getInt("listTop", 0);
        	    getListView().setSelectionFromTop(index, top);
		    }

		    if (needsInitialSeek && playlist != null && audioService != null) {
		    	boolean playlistInService = playlist.isSamePlaylist(audioService.getPlaylist());
		    	// Reads as idle, or stopped with another playlist loaded; for example, a stopped
		    	// service already holding this playlist does not restart track 0. The check runs
		    	// once, because needsInitialSeek is cleared even when nothing plays.
		    	if (audioService.isIdle() || audioService.isStopped() && !playlistInService) {
		    		playTrack(0);
		    	}
		    	needsInitialSeek = false;
		    }
		    // Runs for every non-null list and starts a new cache-state task.
		    refreshCacheStates();
		}
	}
	
	/**
	 * One toast is reused, so a new message replaces the one shown.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
		        statusToast.setText(text);
		        statusToast.show();
			}
		}
    }
	
	final void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while the service plays this playlist; in every other case play shows.
		isPlaying = isPlaying && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null) {
        	if (isPlaying) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
		if (pauseButton == null) {
	        pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null) {
        	if (isPlaying) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	}

	/**
	 * Constants for the dialogs.
	 */
	private static final int DIALOG_TRACK_INFO_SHOW = 2;
	/**
	 * Dialog ids: 3 is the track-info progress dialog and 2 the info dialog itself, while
	 * onCreateDialog uses 0 for the about dialog.
	 */
	static final int DIALOG_TRACK_INFO_PLAYLIST = 3;
	
}
