/*
 * Shows one built-in playlist as a list with playback controls, driving an AudioService for
 * playback and an AudioCacheService for downloads. onCreate either builds the playlist straight
 * from resource arrays or, when it is expandable, asks Audio66956_PlaylistManager to load it and
 * waits for that service's broadcast. onStart binds both services and registers three receivers
 * that push service state back into the seek bar, buttons and title; onStop saves, cancels,
 * unbinds and unregisters. Shuffle and repeat choices live in shared preferences and are copied
 * onto both the activity's playlist and the service's playlist. Context menu groups map to
 * ringtone, share, track-info, cache and playback actions by list position plus listOffset.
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

public class Audio66956 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Returned as-is by getPlaybackOrder; nothing in this class assigns it.
	 */
	private static boolean useSequentialDefault = true;

	/**
	 * Shared by all instances; onCreate asks it whether the action bar shows the home-as-up
	 * affordance.
	 */
	private static HomeAsUpPolicy homeAsUpPolicy = new HomeAsUpPolicy();

	private Audio66956$PlaylistManagerReceiver playlistManagerReceiver = null;

	/**
	 * Latest cache sync task. It is replaced on each list refresh and state broadcast and
	 * cancelled in onStop.
	 */
	CacheSyncTask4 loadTask = null;

	/**
	 * Set once a bind to the audio service has been issued, so onStart does not bind again while a
	 * connection is pending; onStop clears it after unbinding.
	 */
	private boolean bindRequested = false;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging = false;

	/**
	 * Added to adapter positions to get playlist indices. It stays 0 in this class, so positions
	 * and indices coincide.
	 */
	private int listOffset = 0;

	/**
	 * Playlist shown in the list. It may differ from the service's playlist, which
	 * isPlayingPlaylist compares it against.
	 */
	Playlist playlist = null;

	private ImageView backgroundImage = null;

    /**
     * Package-visible so the receivers can move it. onStop nulls it and refreshPlaybackUi looks it
     * up again.
     */
    SeekBar seekBar = null;

    TextView currentTimeView = null;

    private ImageButton playButton = null;

    private ImageButton pauseButton = null;

    private TextView totalTimeView = null;

    private TextView trackTitleView = null;

    private View trackInfoView = null;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    AudioCacheService audioCacheService = null;

    /**
     * Bound playback service. Uses check it for null, and onDestroy drops it.
     */
    AudioService audioService = null;

	private MenuItem refreshMenuItem = null;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays. It is set only for expandable
	 * playlists and survives recreation through the saved state.
	 */
	private boolean needRefresh = false;

	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean startProgressWhenReady = false;

	/**
	 * Set in onCreate. The next refreshListView that has both a playlist and a service may
	 * autoplay track 0, and then clears it.
	 */
	boolean pendingScroll = false;

	private boolean playlistExpandable = false;

    /**
     * List view state captured in onRestoreInstanceState and applied once in onResume.
     */
    private Parcelable listState = null;

    private int rotation = -1;

    boolean showingTrackInfo = false;

	/**
	 * Item whose info is being fetched. It is saved in the instance state so a recreated activity
	 * restarts the lookup.
	 */
	AudioItem trackInfoItem = null;

	TrackInfoTask trackInfoTask = null;

	/**
	 * Scroll offset of the track-info dialog, saved while it shows and restored in onCreate.
	 */
	int trackInfoScrollY = 0;

	Audio66956_PlaylistManager pendingTask = null;

	String trackInfoTitle = null;

	String trackInfoAlbum = null;

	String trackInfoArtist = null;

	String trackInfoYear = null;

	String trackInfoShoutcast = null;

	String trackInfoDescription = null;

	/**
	 * Copy of the text last passed to setTrackTitle. The receivers compare it with the no-track
	 * string, and it is saved across recreation.
	 */
	String statusText = null;

	boolean connected = false;

	boolean cacheBound;

	/**
	 * Context-menu feature switches. All start true, and nothing in this class changes them.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	boolean stopRequested = false;

	/**
	 * Posts track-info error and result runnables back to the thread that created the activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reused by showToast so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;

    private ServiceConnection audioServiceConnection = new AudioServiceConnection2(this);

    private ServiceConnection cacheServiceConnection = new CacheServiceConnection8(this);

	/**
	 * Drives the blinking time display while paused; startTimeBlinking starts it and
	 * stopTimeBlinking stops it.
	 */
	ProgressHandler playbackTicker = new ProgressHandler(new BlinkRunnable4(this));

	/**
	 * Posted one second ahead by refreshPlaybackUi while the service is playing.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable2(this);

    private Audio66956$AudioServiceReceiver audioServiceReceiver = null;

	/**
	 * -1 until onCreate resolves the theme id; the share helpers receive it.
	 */
	int actionBarStyle = -1;

    private Audio66956$SetRingtoneReceiver setRingtoneReceiver = null;

    /**
     * Builds the "listening to" text for an item: the title followed by the non-empty artist,
     * album and year in parentheses, separated by commas, plus the URI for shoutcast items.
     * Without a title it uses the URI alone, and with no item or URI an empty description. For
     * example, title "Song" with no artist, album "LP" and year "1999" gives "Song (LP, 1999)".
     */
    private String describeTrack(final AudioItem item) {
    	String description;
    	if (item != null) {
    		description = item.getTitle();
    		if (description != null && description.length() > 0) {
    			final String artist = item.getArtist();
    			final String album = item.getAlbum();
    			final String year = item.getYear();
    			final boolean hasArtist = artist != null && artist.length() > 0;
    			final boolean hasAlbum = album != null && album.length() > 0;
    			final boolean hasYear = year != null && year.length() > 0;

    			// The parentheses appear only when at least one of the three fields is non-empty,
    			// so a bare title stays bare.
    			if (hasArtist || hasAlbum || hasYear) {
    				String details = description + " (";
    				if (hasArtist) {
    					details = details + artist;
    					if (hasAlbum) {
    						details = details + ", " + album;
    					}
    					if (hasYear) {
    						details = details + ", " + year;
    					}
    				} else if (hasAlbum) {
    					details = details + album;
    					if (hasYear) {
    						details = details + ", " + year;
    					}
    				} else if (hasYear) {
    					details = details + year;
    				}
    				description = details + ")";
    			}

    			// Shoutcast entries carry their stream URI after the titled description, separated
    			// by a space.
    			if (item.isShoutcast()) {
    				if (description.length() > 0) {
    					description = description + " ";
    				}
    				description = description + item.getUri();
    			}
    		} else {
    			final String uri = item.getUri();
    			if (uri != null && uri.length() > 0) {
    				description = item.getUri();
    			} else {
    				description = "";
    			}
    		}
    	} else {
    		description = "";
    	}

    	return getString(R.string.listening_to, description);
    }

	/**
	 * True when the phone type is anything but none, and also when no telephony manager is
	 * returned.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and telephony for TYPE_RINGTONE (RingtoneManager value 1). The first failed
	 * check shows its toast; passing all of them starts SetRingtoneService with the item, the
	 * playlist id and the type.
	 */
	private void startSetRingtone(final int index, final int ringtoneType) {
		final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
    		if (playlist != null) {
    			final AudioItem item;
    			if (playlist.isValidIndex(index)) {
    				item = playlist.getItem(index);
    			} else {
        			item = null;
    			}

    			if (item != null) {
    	    		if (item.getType().isLiveStream()) {
    					// ringtoneTypeName throws for unknown types. Here the type comes from a
    					// context menu group, so it is one of the three RingtoneManager constants.
    					final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
    					toast.show();
    	    		}
    				else if (!hasTelephony() && ringtoneType == 1) {
    					final Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
    					toast.show();
    				} else {
	    				final Intent intent = new Intent(this, SetRingtoneService.class);
	    				intent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_ITEM", item);
	    				intent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
	    				intent.putExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    				startService(intent);
    				}
    			} else {
    				final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
    				toast.show();
    			}
    		} else {
    			final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
    			toast.show();
    		}
        } else {
        	final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
        	toast.show();
        }
	}

	/**
	 * Asks the playlist manager service to load the playlist saved in the JSON file. Callers pass
	 * a maxAge of 0 or 86,400,000 ms (one day), and PlaylistManagerReceiver reacts to the LOADED
	 * and NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent refreshIntent = new Intent("quadafen.music.classic.Audio66956.PlaylistManager.action.LOAD", null, this, Audio66956_PlaylistManager.class);
		refreshIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66956_playlist.json");
		refreshIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(refreshIntent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the saved scroll position, handles the one-time autoplay request and starts a cache
     * sync task. A null list view skips all of it.
     */
    void refreshListView(final ListView lv) {
    	if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Audio66956.this, playlist, R.layout.audio_list_row_audio66956));
			} else {
                final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
			}

		    // Restore the scroll position of the list.
			final SharedPreferences config = getPreferences(MODE_PRIVATE);
			if (config != null) {
				// Both values default to 0, the top of the list, when savePlaylistPosition has
				// never run.
				final int index = config.getInt("listIndex", 0);
				final int top = config.getInt("listTop", 0);

				getListView().setSelectionFromTop(index, top);
			}

			// Autoplay rule: an idle service starts track 0; a stopped service starts track 0 only
			// if it holds another playlist; a playing or paused service is left alone. The flag
			// stays set while the playlist or the service is missing, so a later refresh retries.
			if (pendingScroll && playlist != null && audioService != null) {
				final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isIdle()) {
					playTrack(0);
				} else if (audioService.isStopped()) {
					if (!playingPlaylist) {
						playTrack(0);
					}
				}

				pendingScroll = false;
			}

			loadTask = new CacheSyncTask4(this);
			loadTask.execute();
    	}
    }

    /**
     * Unknown modes fall back to the shuffle-off icon; nothing happens when the indicator is
     * absent from the layout.
     */
    private void updateShuffleIcon(final PlayOrder shuffleMode) {
    	final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    	if (shuffleIcon != null) {
	    	switch(shuffleMode) {
				case SEQUENTIAL:
	    			shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
	    			shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
	    			shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
	    	}
    	}
    }

    /**
     * Applies the order to both the activity's playlist and the service's, stores it as
     * PLAYLIST_MODE, updates the icon, and toasts the message when it is non-empty.
     */
    private void setShuffleMode(final PlayOrder shuffleMode, final String message) {
		if (playlist != null) {
			playlist.setPlayOrder(shuffleMode);

			if (shuffleMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

    	// The local variable shadows the field from here on; this.playlist still means the
    	// activity's playlist.
    	final Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.setPlayOrder(shuffleMode);

			if (shuffleMode == PlayOrder.SHUFFLE) {
				// The second shuffle is skipped when hasSameOrder reports that the service's
				// playlist already matches the activity's, keeping playback order aligned with the
				// list.
				if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
					playlist.shuffle();
				}
			}
		}

    	updateShuffleIcon(shuffleMode);

		final SharedPreferences preferences = getSharedPreferences("quadafen.music.classic.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored by enum name; getPlaylistMode reads it back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
	    	showToast(message);
		}
    }

    private void updateRepeatIcon(final RepeatMode repeatMode) {
    	final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatIcon != null) {
	    	switch(repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
	    	}
    	}
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, stores it as REPEAT_MODE,
     * updates the icon, and toasts the message when one is given.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

    	updateRepeatIcon(repeatMode);

		final SharedPreferences preferences = getSharedPreferences("quadafen.music.classic.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
	    	showToast(message);
		}
    }

    /**
     * Null or empty messages are ignored. The single toast is created on first use with empty text
     * and then re-texted each time.
     */
    private void showToast(final String msg) {
    	if (msg != null && msg.length() > 0) {
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }

	        if (toast != null) {
	            toast.setText(msg);
	        	toast.show();
	        }
    	}
    }

    /**
     * Shows exactly one of the two buttons: pause when isPlaying is true and the service plays
     * this playlist, play otherwise. Buttons are looked up lazily and skipped if the layout lacks
     * them.
     */
    void updatePlayPauseButtons(final boolean isPlaying) {
    	final boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
	        if (playing) {
	        	playButton.setVisibility(View.GONE);
	        } else {
	        	playButton.setVisibility(View.VISIBLE);
	        }
        }

        if (pauseButton == null) {
	        pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
	        if (playing) {
	        	pauseButton.setVisibility(View.VISIBLE);
	        } else {
	        	pauseButton.setVisibility(View.GONE);
	        }
        }
    }

    // Whether the given track has already been downloaded to the cache.
    boolean isCached(final String uri) {
    	// True only with a bound cache service, a non-empty URI and an existing file at the
    	// cache's final path for that URI.
    	return audioCacheService != null && uri != null && uri.length() > 0
    			&& new File(audioCacheService.getFinalPath(uri)).exists();
    }

    /**
     * Marks the position as current, hands the playlist to the service, and sends a play intent
     * carrying that index. Without a bound service only the index changes. The list adapter is
     * read unconditionally, so it must be set before this is called.
     */
    void playTrack(final int position) {
        if (playlist != null) {
        	playlist.setCurrentIndex(position);
        }

        final AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
            	audioService.setPlaylist(playlist);
            	audioService.saveState();
            	// Auto-resume is turned off before starting so the explicit choice of track wins.
            	audioService.setAutoResume(false);

        		final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("quadafen.music.classic.extra.TRACK_INDEX", position);
        		startService(intent);

        		// Dropping the cached title view makes refreshPlaybackUi copy the service's
        		// now-playing text into the title.
        		trackTitleView = null;
        		// When not yet connected, it also binds with the same intent; otherwise it
        		// refreshes the controls at once.
        		if (!connected) {
			        bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        		} else {
					refreshPlaybackUi();
				}
            }
        }
    }

    /**
     * Reconciles the given playlist with the service's. When the service holds the same playlist
     * but not an equal copy, the current index is taken over from the service. The playlist then
     * adopts the service's player state and becomes the service's playlist. If the service holds a
     * different playlist, the method returns before handing it over.
     */
    void attachPlaylist(final Playlist playlist) {
        if (audioService != null && playlist != null) {
		    final Playlist service_playlist = audioService.getPlaylist();

		    if (service_playlist != null) {
				Playlist.prepare();

                if (!service_playlist.isEqualTo(this.playlist)) {
                    if (!service_playlist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service playlist's index is kept if it points at the service's current
                    // item; otherwise the item is searched in the new playlist, first as an item
                    // and then by URI. For example, index 3 holding another item and the playing
                    // item found at 5 gives 5. A result of -1 fails isValidIndex and leaves the
                    // index unchanged.
                    int trackIndex = service_playlist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameItem(service_playlist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = playlist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(item.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

			    playlist.setPlayerState(audioService.getState());
		    }

            audioService.setPlaylist(playlist);
			audioService.saveState();
        }
	}

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
        	totalTimeView = (TextView) findViewById(R.id.time_total);
        }

    	if (totalTimeView != null) {
    		totalTimeView.setText(time);
    	}
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(final int ringtoneType) {
		final String description;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				description = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				description = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				description = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return description;
    }

    void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
        	currentTimeView = (TextView) findViewById(R.id.time_current);
        }

    	if (currentTimeView != null) {
    		currentTimeView.setText(time);
    	}
    }

    /**
     * Records the text in statusText even when the title view is missing, so it can be saved and
     * restored.
     */
    final void setTrackTitle(final String title) {
    	statusText = title;

    	if (trackTitleView == null) {
        	trackTitleView = (TextView) findViewById(R.id.track_title);
        }

    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
    }

    /**
     * Builds a playlist with the fixed id, the stored order and repeat mode, and no tracks set,
     * and publishes it as the manager's current playlist. It then asks the manager to fill it from
     * the four track resource arrays and save it to the JSON file. The spinner shows until an
     * EXPANDED or ERROR broadcast hides it. A null build shows a toast and refreshes the list with
     * the existing playlist.
     */
    final void expandPlaylist() {
		final Intent refreshIntent = new Intent("quadafen.music.classic.Audio66956.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio66956_PlaylistManager.class);
		final Playlist playlist = new PlaylistExpander(this).setId("Audio66956/playlist_483263_499528_66956").setSource(PlaylistSource.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (playlist != null) {
		    Audio66956_PlaylistManager.setCurrentPlaylist(playlist);
		    refreshIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66956_track_files);
		    refreshIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66956_track_titles);
		    refreshIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66956_track_descriptions);
		    refreshIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66956_track_types);
		    refreshIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66956_playlist.json");
		    refreshIntent.putExtra("quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		    startService(refreshIntent);

		    showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListView(getListView());
		}
    }

    final RepeatMode getRepeatMode() {
    	RepeatMode repeatMode = null;
    	final SharedPreferences preferences = getSharedPreferences("quadafen.music.classic.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			// Stored names default to OFF when unset; a name that is not a RepeatMode makes
			// valueOf throw.
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		// Reached only when getSharedPreferences returns null, since valueOf does not return null.
		// The playlist is preferred, then the service, then OFF.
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

    final PlayOrder getPlaylistMode() {
    	PlayOrder playlistMode = null;
    	final SharedPreferences preferences = getSharedPreferences("quadafen.music.classic.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			// Same scheme as getRepeatMode: SEQUENTIAL when unset, and valueOf throws on an
			// unknown name.
			playlistMode = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}

		// Reached only without preferences; the fallback order is playlist, then service, then
		// SEQUENTIAL.
		if (playlistMode == null) {
	    	if (playlist != null) {
	    		playlistMode = playlist.getPlayOrder();
	    	} else if (audioService != null) {
				playlistMode = audioService.getPlayOrder();
			} else {
				playlistMode = PlayOrder.SEQUENTIAL;
			}
		}

    	return playlistMode;
    }

    /**
     * Saves the first visible row and its pixel offset, which refreshListView passes to
     * setSelectionFromTop, plus the player state and current index. For example, row 12 scrolled
     * 30 px above the top stores listIndex 12 and listTop -30. An empty list stores top 0.
     */
    private void savePlaylistPosition() {
    	final int index = getListView().getFirstVisiblePosition();
    	final View v = getListView().getChildAt(0);
    	final int top = v == null ? 0 : v.getTop();

		// Save the scroll position of the list.
	    final SharedPreferences settings = Audio66956.this.getPreferences(MODE_PRIVATE);
	    if (settings != null) {
	    	final SharedPreferences.Editor editor = settings.edit();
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
     * False without a service or a playlist; otherwise isSamePlaylist decides. The receivers and
     * the prev/next buttons use this to ignore playback of other playlists.
     */
    final boolean isPlayingPlaylist() {
        if (audioService == null || playlist == null) return false;

        final Playlist service_playlist = audioService.getPlaylist();

        return playlist.isSamePlaylist(service_playlist);
    }

    /**
     * Stops the ticker and forces the time back to visible, so a blink cycle cut off in its hidden
     * phase leaves nothing hidden. Nothing happens until currentTimeView has been looked up.
     */
    void stopTimeBlinking() {
    	if (playbackTicker != null && currentTimeView != null) {
			playbackTicker.stop();

			currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Text priority: the service's now-playing text unless it is empty or the no-track string,
     * with the stream URI added for shoutcast items; then, with no track in the service, the
     * description of the playlist's current item; and if still empty, a generic message with the
     * app name.
     */
    private Intent buildShareIntent() {
    	String msg = "";

    	if (audioService != null && audioService.hasTrack()) {
    		final String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				msg = getString(R.string.listening_to, title);
			}

			final AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isShoutcast()) {
				if (msg.length() > 0) {
					msg = msg + " ";
				}

				msg += item.getUri();
			}
    	} else {
        	if (playlist != null && playlist.getCurrentIndex() != -1) {
        		msg = describeTrack(playlist.getCurrentItem());
        	}
    	}

    	if (msg.length() == 0) {
			msg = getString(R.string.listening_to, ShareHelper.getAppName(Audio66956.this, actionBarStyle));
		}

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
		return shareIntent;
    }

	/**
	 * With the menu item present the spinner shows at once; otherwise startProgressWhenReady
	 * defers it until onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
        if (refreshMenuItem != null) {
        	refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        	startProgressWhenReady = false;
        } else {
        	startProgressWhenReady = true;
        }
	}

	/**
	 * Looks the seek bar up if needed and sets progress and the time label to zero.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
        	seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * The flag is cleared too, so a later onCreateOptionsMenu does not bring the spinner back.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on each call and disables it unless the service plays this playlist.
	 * Otherwise it syncs max, position, labels, title and buttons from the service. A position or
	 * duration of -1 shows as 0:00. While playing it posts progressRunnable one second later, and
	 * it attaches a new seek listener each time.
	 */
	final void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is filled only when its view reference was dropped, by onStop or
					// playTrack, so text set by a broadcast is not overwritten.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int position = audioService.getPosition();
					if (position != -1) {
			        	seekBar.setProgress(position);
			        	setCurrentTimeText(TimeFormatter.format(position));
					} else {
			        	seekBar.setProgress(0);
	            		setCurrentTimeText("0:00");
					}

					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

    			seekBar.setOnSeekBarChangeListener(new PlaybackSeekListener(this));
    			updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is published to the manager first, since the SAVE request itself carries only
	 * the file name.
	 */
	final void savePlaylist() {
		final Intent intent = new Intent("quadafen.music.classic.Audio66956.PlaylistManager.action.SAVE", null, this, Audio66956_PlaylistManager.class);
		intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME", "Audio66956_playlist.json");
		Audio66956_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void startTimeBlinking() {
		if (playbackTicker != null) {
			playbackTicker.start();
    	}
    }

    /**
     * Icons follow the stored preferences rather than the playlist's own fields.
     */
    void refreshIcons() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
    }

    static boolean getPlaybackOrder() {
    	return useSequentialDefault;
    }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Dispatches control taps. Play, pause and stop go to the service as start intents. Previous
	 * and next go to the service only when it plays this playlist; otherwise they just move the
	 * list's current index. The shuffle box toggles the order, and the repeat box cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
    public void onClick(final View v) {
    	if (v != null) {
    		final int buttonId = v.getId();
			if (buttonId == R.id.play) {
	            if (audioService != null) {
	            	// Play re-hands the playlist first so the service plays the list on screen;
	            	// the index defaults to 0 without a playlist.
	            	audioService.setPlaylist(playlist);
	            	audioService.saveState();

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("quadafen.music.classic.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
					startService(intent);
	            }
	        }
			else if (buttonId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
	        }
			else if (buttonId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (buttonId == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// Without playback, previous and next only move the current index, and
					// notifyDataSetChanged redraws the list to show it.
					playlist.previous();

					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
				}
				else {
					final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
		            toast.show();
				}
	        }
			else if (buttonId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(TrackAdvanceReason.MANUAL);

					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
				}
				else {
					final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
		            toast.show();
				}
	        }
			else if (buttonId == R.id.indicator_shuffle_box) {
				final PlayOrder shuffleMode = getPlaylistMode();

				if (shuffleMode == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
	        }
			else if (buttonId == R.id.indicator_repeat_box) {
				final RepeatMode repeatMode = getRepeatMode();

				switch(repeatMode) {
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
    }

	/**
	 * The item id carries the adapter position, and the group id picks the action. Groups 1 to 4
	 * obey the feature switches, 6 opens the track-info progress dialog, 11 and 12 download with
	 * and without autoplay, 13 cancels a download, 14 and 15 play, 16 to 18 pause, stop or rewind
	 * only the service's current track of this playlist, and 19 deletes the cached file. Other
	 * groups, and an id of -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean result;

		final int position = item.getItemId();
		if (position != -1) {
	    	final int index = listOffset + position;

			// Groups 1-4 and 6 are added in onCreateContextMenu.
			final int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					if (ringtoneEnabled) {
						startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationEnabled) {
						startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmEnabled) {
						startSetRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem clickedItem = playlist.getItem(index);
			    			if (clickedItem != null) {
								String msg = describeTrack(clickedItem);

								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, ShareHelper.getAppName(Audio66956.this, actionBarStyle));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								toast.show();
							}
						} else {
							final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
	    				final AudioItem clickedItem = playlist.getItem(index);
	    				if (clickedItem != null) {
	    					clickedItem.getType().isLiveStream();
	        				trackInfoItem = clickedItem;
							// Dialog 3 is the progress dialog; onPrepareDialog starts the info
							// lookup for trackInfoItem.
							showDialog(3);
	    				}
					}
					break;
				case 11:
					if (playlist != null) {
	    				final AudioItem clickedItem = playlist.getItem(index);
	    				if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								// With a bound cache service the download is requested directly;
								// otherwise a DOWNLOAD intent starts the service with the URI and
								// the autoplay flag.
								audioCacheService.download(clickedItem.getUri(), false, true);
							} else {
								final Intent cacheIntent = new Intent("quadafen.music.classic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("quadafen.music.classic.extra.FROM_URI", clickedItem.getUri());
								cacheIntent.putExtra("quadafen.music.classic.extra.AUTOPLAY", true);
			                    startService(cacheIntent);
							}
	    				}
					}
					break;
				case 12:
					if (playlist != null) {
	    				final AudioItem clickedItem = playlist.getItem(index);
	    				if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.getType().isLiveStream()) {
	    					if (audioCacheService != null) {
								audioCacheService.download(clickedItem.getUri(), false, false);
							} else {
								final Intent cacheIntent = new Intent("quadafen.music.classic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("quadafen.music.classic.extra.FROM_URI", clickedItem.getUri());
								cacheIntent.putExtra("quadafen.music.classic.extra.AUTOPLAY", false);
			                    startService(cacheIntent);
							}
	    				}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
	    				final AudioItem clickedItem = playlist.getItem(index);
	    				if (clickedItem != null) {
	    					audioCacheService.cancelDownload(clickedItem.getUri());
	    				}
					}
					break;
				case 14:
					playTrack(index);
					break;
				case 15:
					playTrack(index);
					break;
				case 16:
	    			if (audioService != null && playlist != null) {
		                final Playlist service_playlist = audioService.getPlaylist();
		                final boolean playingPlaylist = playlist.isSamePlaylist(service_playlist);
						final boolean playingCurrentTrack = playingPlaylist && playlist.isCurrentIndex(index);
						if (playingCurrentTrack) {
		    				audioService.saveState();
		    				audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
	    			}
					break;
				case 17:
	    			if (audioService != null && playlist != null) {
		                final Playlist service_playlist = audioService.getPlaylist();
		                final boolean playingPlaylist = playlist.isSamePlaylist(service_playlist);
						final boolean playingCurrentTrack = playingPlaylist && playlist.isCurrentIndex(index);
						if (playingCurrentTrack) {
		    				audioService.saveState();
		    				audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
	    			}
					break;
				case 18:
	    			if (audioService != null && playlist != null) {
		                final Playlist service_playlist = audioService.getPlaylist();
		                final boolean cachedPause;

		                final boolean playingPlaylist = playlist.isSamePlaylist(service_playlist);
						final boolean playingCurrentTrack = playingPlaylist && playlist.isCurrentIndex(index);
						// On the current track, reset rewinds the player and zeroes its cached
						// progress; any other track only has its cached progress zeroed. The list
						// redraws whenever something was reset.
						if (playingCurrentTrack) {
		    				audioService.saveState();
		    				audioService.setAutoResume(false);
		    				audioService.seekTo(0);
		    				if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(index), 0);
		    				}
		    				cachedPause = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
							cachedPause = true;
						} else {
							cachedPause = false;
						}

						if (cachedPause) {
							final BaseAdapter adapter = (BaseAdapter) getListAdapter();
			    			if (adapter != null) {
			    				adapter.notifyDataSetChanged();
			    			}
						}
	    			}
					break;
				case 19:
					if (playlist != null) {
	    				final AudioItem clickedItem = playlist.getItem(index);
	    				if (clickedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(clickedItem.getUri());
							} else {
								final Intent cacheIntent = new Intent("quadafen.music.classic.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("quadafen.music.classic.extra.FROM_URI", clickedItem.getUri());
			                    startService(cacheIntent);
							}
	    				}
					}
					break;
				default:
					return super.onContextItemSelected(item);
	    	}
	    	result = true;
    	} else {
    		result = super.onContextItemSelected(item);
    	}

		return result;
	}

	/**
	 * Inflates the controls, wires listeners and the action bar, and restores the track-info and
	 * status state. It then obtains the playlist. If the manager is idle, an expandable playlist
	 * is loaded from the saved file and any other one is built from resources at once. If the
	 * manager is busy, its later broadcast supplies the playlist.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
	        musicControlsStub.setLayoutResource(R.layout.music_controls);
	        // NO_ID keeps the id declared by the inflated layout instead of replacing it.
	        musicControlsStub.setInflatedId(View.NO_ID);
	        final View inflated = musicControlsStub.inflate();
	        if (inflated == null) {
	        	musicControlsStub.setVisibility(View.GONE);
	        } else {
		        final TextView tmp = (TextView) inflated.findViewById(R.id.track_title);
		        if (tmp != null) {
		            try {
		                // If parsing throws IllegalArgumentException, the title keeps its default
		                // color.
		                tmp.setTextColor(ColorParser.parse("#bebebe"));
		            } catch (final IllegalArgumentException e) {}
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }

    	final View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
        	shuffleBox.setOnClickListener(this);
        }

    	final View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
        	repeatBox.setOnClickListener(this);
        }

        if (actionBarStyle == -1) {
			// Resolved only once; -1 marks it unset.
			actionBarStyle = ShareHelper.getThemeId((Context) this);
		}

        final ListView lv = getListView();

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
		    ShareHelper.setupActionBar(actionBar, false, homeAsUpPolicy.shouldUseHomeAsUp(this, "classic"));
	        ShareHelper.applyTheme(this, actionBar, actionBarStyle);
		}

        registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
    	if (backgroundImage != null) {
    		ImageLoader.load(backgroundImage, getResources(), R.drawable.audio66956_background_image);
    	}

    	// Restore track info and status state.
    	boolean restartTrackInfoTask = false;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A track-info dialog that was showing, or a lookup that was running, has to be
			// resumed, and this also forces a fresh load below.
			restartTrackInfoTask = showingTrackInfo;

        	this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (this.trackInfoItem != null) {
        		restartTrackInfoTask = true;
        	}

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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Requests the one-time autoplay check in the next refreshListView.
        pendingScroll = true;

		final boolean initializing = !Audio66956_PlaylistManager.isLoadingOrExpanding(this);
		if (initializing) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio66956_track_types, R.array.Audio66956_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The maxAge is 0 when track info has to be restarted and 86,400,000 ms (one day)
				// otherwise.
				final long maxAge = showingTrackInfo || restartTrackInfoTask ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else {
	            playlist = new PlaylistExpander(this).
	            		setId("Audio66956/playlist_483263_499528_66956").
						setTracks(this, R.array.Audio66956_track_files, R.array.Audio66956_track_titles, R.array.Audio66956_track_descriptions, R.array.Audio66956_track_types).
						setSource(PlaylistSource.AUTOMATIC).
						setPlayOrder(getPlaylistMode()).
						setRepeatMode(getRepeatMode()).
						setOwner(getClass().getName()).
						build();
				refreshListView(lv);
			}
		} else {
			// While the manager is busy, expandability is recomputed only on a fresh start; a
			// recreated activity keeps its saved flags.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio66956_track_types, R.array.Audio66956_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio66956_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        WindowHelper.setup(this);

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
        	rotation = display.getRotation();
		}
    }

    /**
     * Adds items only for a valid playlist index. Each item's id is the adapter position, and its
     * group selects the action in onContextItemSelected. The ringtone item also needs telephony.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
									final ContextMenu.ContextMenuInfo menuInfo)	{
		super.onCreateContextMenu(menu, view, menuInfo);

		// The list registered for the context menu supplies AdapterContextMenuInfo, so the cast
		// holds for it.
		final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int index = adapterMenuInfo.position + listOffset;

		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
	    	    menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
    }

    /**
     * Ids: 0 is the about dialog, 2 the track-info view whose fields onPrepareDialog fills, and 3
     * an indeterminate progress dialog whose cancellation goes to TaskCancelDialogListener.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch(id) {
            case 0: {
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            }
            case 2: {
            	trackInfoView = LayoutInflater.from(Audio66956.this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio66956.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new ClickDismissListener(this))
					.setOnCancelListener(new ProgressCancelListener2(this))
					.create();
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(Audio66956.this);
			    dialog = progressDialog;
		        progressDialog.setMessage(getString(R.string.getting_track_info));
			    progressDialog.setIndeterminate(true);
			    progressDialog.setOnCancelListener(new TaskCancelDialogListener(this));
			    break;
			}
			default: {
                dialog = super.onCreateDialog(id);
                break;
			}
       }

       return dialog;
    }

    /**
     * Inflates the list menu, then the default menu. The share provider gets an intent built at
     * this moment. The refresh item is kept only when needRefresh is set, and a deferred spinner
     * request is replayed onto it.
     */
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
        boolean result = true;

		final MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				final ShareActionProvider shareAction = (ShareActionProvider) shareItem.getActionProvider();
				if (shareAction != null) {
					shareAction.setShareHistoryFileName("share_history.xml");
					shareAction.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefresh) {
			// Assigned before showRefreshProgress so a deferred spinner lands on this item.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(menu);
        return result;
    }

	/**
	 * Cancels a running track-info task and drops the references to the item, the service and the
	 * background drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);

		super.onDestroy();

		final AudioService mService = audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
	}

	/**
	 * Tapping a row plays that track; negative indices are ignored.
	 */
	@Override
	protected void onListItemClick(final ListView l, final android.view.View v, final int position, final long id) {
    	final int index = listOffset + position;
    	if (index >= 0) {
    		playTrack(index);
    	}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items not handled here, and the shuffle items, which leave result false, fall through to
	 * ShareHelper and then to the superclass. The repeat items count as handled only when a
	 * playlist exists.
	 */
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	boolean result = false;

	    switch (item.getItemId()) {
	    	case R.id.stop: {
	            if (audioService != null) {
	            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	            }
	        	result = true;
	        	break;
	        }
	    	case R.id.refresh: {
	    		// The scroll position is saved before the expansion replaces the list, so
	    		// refreshListView can restore it.
	    		savePlaylistPosition();
				expandPlaylist();

	        	result = true;
	        	break;
	        }
	    	case R.id.share: {
	    		final Intent intent = buildShareIntent();
	    		startActivity(intent);

	        	result = true;
	        	break;
	    	}
	    	case R.id.shuffle_mode_on: {
	    		setShuffleMode(PlayOrder.SHUFFLE, null);
	    		break;
	    	}
	    	case R.id.shuffle_mode_off: {
	    		setShuffleMode(PlayOrder.SEQUENTIAL, null);
	    		break;
	    	}
	    	case R.id.repeat_mode_off: {
	    		if (playlist != null) {
    	    		setRepeatMode(RepeatMode.OFF, null);
    	        	result = true;
	    		}
	    		break;
	    	}
	    	case R.id.repeat_mode_single: {
	    		if (playlist != null) {
    	    		setRepeatMode(RepeatMode.ONE_TRACK, null);
    	        	result = true;
	    		}
	    		break;
	    	}
	    	case R.id.repeat_mode_all: {
	    		if (playlist != null) {
    	    		setRepeatMode(RepeatMode.ALL_TRACKS, null);
    	        	result = true;
	    		}
	    		break;
	    	}
	    	// Scrolls the list to the current track; without one, the "no current track" toast is shown.
	    	case R.id.goto_current_track: {
	    		if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
	    		    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
	    		    result = true;
	    		    break;
	    		}

    			final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
	            toast.show();
	        	result = true;
	    		break;
	    	}
	    	default:
	    		break;
	    }

        return result || ShareHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);

		super.onPause();

    	// Persisting here keeps the scroll position and current track for the next
    	// refreshListView.
    	savePlaylistPosition();
    	configChanging = false;
	}

    /**
     * For dialog 2 it fills the title, or a no-title text, and shows artist, album, year,
     * shoutcast and description, each with its heading and line, only when that text is non-empty.
     * For dialog 3 it starts the lookup that matches the item: CacheTrackInfoTask for live
     * streams, AssetInfoTask for bundled assets and FileInfoTask otherwise. With no item it posts
     * an error notifier.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
	            TextView titleTV = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (titleTV != null) {
	            	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	            		titleTV.setText(trackInfoTitle);
	            	} else {
	            		titleTV.setText(getString(R.string.track_has_no_title));
	            	}
	            }

            	View view1 = trackInfoView.findViewById(R.id.artist_heading);
	            View view2 = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistTV = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	            	if (view1 != null) {
		            	view1.setVisibility(View.VISIBLE);
		            }
	            	if (view2 != null) {
		            	view2.setVisibility(View.VISIBLE);
		            }
	            	if (artistTV != null) {
	            		artistTV.setText(trackInfoArtist);
	            		artistTV.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (view1 != null) {
		            	view1.setVisibility(View.GONE);
		            }
	            	if (view2 != null) {
		            	view2.setVisibility(View.GONE);
		            }
	            	if (artistTV != null) {
	            		artistTV.setVisibility(View.GONE);
	            	}
	            }

            	view1 = trackInfoView.findViewById(R.id.album_heading);
	            view2 = trackInfoView.findViewById(R.id.album_line);
	            TextView albumTV = (TextView) trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	            	if (view1 != null) {
	            		view1.setVisibility(View.VISIBLE);
	            	}
	            	if (view2 != null) {
		            	view2.setVisibility(View.VISIBLE);
		            }
	            	if (albumTV != null) {
	            		albumTV.setText(trackInfoAlbum);
	            		albumTV.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (view1 != null) {
	            		view1.setVisibility(View.GONE);
	            	}
	            	if (view2 != null) {
	            		view2.setVisibility(View.GONE);
	            	}
	            	if (albumTV != null) {
	            		albumTV.setVisibility(View.GONE);
	            	}
	            }

            	view1 = trackInfoView.findViewById(R.id.year_heading);
	            view2 = trackInfoView.findViewById(R.id.year_line);
	            TextView yearTV = (TextView) trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
	            	if (view1 != null) {
	            		view1.setVisibility(View.VISIBLE);
	            	}
	            	if (view2 != null) {
		            	view2.setVisibility(View.VISIBLE);
		            }
	            	if (yearTV != null) {
	            		yearTV.setText(trackInfoYear);
	            		yearTV.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (view1 != null) {
	            		view1.setVisibility(View.GONE);
	            	}
	            	if (view2 != null) {
	            		view2.setVisibility(View.GONE);
	            	}
	            	if (yearTV != null) {
	            		yearTV.setVisibility(View.GONE);
	            	}
	            }

            	view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
	            view2 = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastTV = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	            	if (view1 != null) {
	            		view1.setVisibility(View.VISIBLE);
	            	}
	            	if (view2 != null) {
		            	view2.setVisibility(View.VISIBLE);
		            }
	            	if (shoutcastTV != null) {
	            		shoutcastTV.setText(trackInfoShoutcast);
	            		shoutcastTV.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (view1 != null) {
	            		view1.setVisibility(View.GONE);
	            	}
	            	if (view2 != null) {
	            		view2.setVisibility(View.GONE);
	            	}
	            	if (shoutcastTV != null) {
	            		shoutcastTV.setVisibility(View.GONE);
	            	}
	            }

            	view1 = trackInfoView.findViewById(R.id.description_heading);
	            view2 = trackInfoView.findViewById(R.id.description_line);

	            TextView descriptionTV = (TextView) trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	            	if (view1 != null) {
	            		view1.setVisibility(View.VISIBLE);
	            	}
	            	if (view2 != null) {
		            	view2.setVisibility(View.VISIBLE);
		            }
	            	if (descriptionTV != null) {
	            		descriptionTV.setText(trackInfoDescription);
	            		descriptionTV.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollRunnable4(Audio66956.this, scrollView));
						}
	            	}
	            } else {
	            	if (view1 != null) {
	            		view1.setVisibility(View.GONE);
	            	}
	            	if (view2 != null) {
	            		view2.setVisibility(View.GONE);
	            	}
	            	if (descriptionTV != null) {
	            		descriptionTV.setVisibility(View.GONE);
	            	}
	            }
			}
    	}
    	else if (id == 3) {
        	final AudioItem item = trackInfoItem;
    		if (item != null) {
	    		if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					final RadioInfoResultHandler callback = new RadioInfoResultHandler(this, item);
					final CacheTrackInfoTask streamInfoTask = new CacheTrackInfoTask(callback);
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(item.getUri());
	    		} else {
	    			trackInfoItem = item;
					final ShowTrackInfoCallback callback = new ShowTrackInfoCallback(this, item);
					if (item.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
					    try {
					    	String fileName = item.getUri();

							// Asset paths are prefixed with the playlist id as a folder when there
							// is one; for example, id "A" and uri "b.mp3" open "A/b.mp3".
							final String folder = (playlist != null) ? playlist.getId() : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}

					    	assetInfoTask.execute(getAssets().openFd(fileName));
					    } catch (final IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

				    		if (handler != null) {
				    			handler.post(new ApplyTrackInfoRunnable(Audio66956.this, item));
				    		}
					    }
					} else {
						final FileInfoTask fileInfoTask = new FileInfoTask(callback);
						trackInfoTask = fileInfoTask;
				    	fileInfoTask.execute(item.getUri());
					}
				}
    		} else {
    			if (handler != null) {
	        		handler.post(new TrackInfoErrorNotifier(this));
	    		}
    		}
    	}
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored preferences, with unknown
     * repeat modes shown as off.
     */
    @Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean result = true;

        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
        	final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
        	if (shuffleSubMenu != null) {
	        	final PlayOrder shuffleMode = getPlaylistMode();
            	final int sortId = shuffleMode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            	final MenuItem sortItem = shuffleSubMenu.findItem(sortId);
            	if (sortItem != null) {
            		sortItem.setChecked(true);
            	}
        	}
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
        	final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
        	if (repeatSubMenu != null) {
	        	final RepeatMode repeatMode = getRepeatMode();

            	final int repeatId;
            	switch(repeatMode) {
    				case OFF:
    					repeatId = R.id.repeat_mode_off;
    					break;
    				case ONE_TRACK:
    					repeatId = R.id.repeat_mode_single;
    					break;
    				case ALL_TRACKS:
    					repeatId = R.id.repeat_mode_all;
    					break;
            		default:
            			repeatId = R.id.repeat_mode_off;
            			break;
            	}
            	final MenuItem repeatItem = repeatSubMenu.findItem(repeatId);
            	if (repeatItem != null) {
            		repeatItem.setChecked(true);
            	}
        	}
        }

        result = super.onPrepareOptionsMenu(menu);
		return result;
    }

	/**
	 * For expandable playlists it reloads according to the manager's status: EXPANDED starts a new
	 * expansion, SAVED loads the file with a one-day max age, and other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			LifecycleHelper.onRestart();

			final PlaylistStatus playlistStatus = Audio66956_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

    @Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Held until onResume, when the list view applies it.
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

    /**
     * Saves the list state, the track-info item and texts, the dialog scroll offset (only while
     * the info dialog shows), the menu flags and the status text; onCreate reads the same keys.
     */
    @Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

    	if (trackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services unless connected or a bind is pending, registers each of
	 * the three receivers that is not registered yet, and refreshes the controls from the service
	 * state.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);

		final ActionBar actionBar = getSupportActionBar();
		ShareHelper.updateActionBar(actionBar, actionBarStyle);

	    streamMode = PodcastPreferences.getPlayerType(this);

		if (!connected) {
			if (!bindRequested) {
	            bindRequested = true;

        		final Intent intent = new Intent("quadafen.music.classic.audio.action.START", null, this, AudioService.class);
        		intent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
        		// The cache service is bound under the same condition as the audio service, and
        		// onStop releases each one by its own flag.
        		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        	}
		}

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("quadafen.music.classic.broadcast.STATE_CHANGED");
            filter.addAction("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quadafen.music.classic.broadcast.POSITION_CHANGED");
            filter.addAction("quadafen.music.classic.broadcast.TRACK_CHANGED");
            filter.addAction("quadafen.music.classic.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio66956$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
        }

		if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("quadafen.music.classic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quadafen.music.classic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio66956$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("quadafen.music.classic.Audio66956.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quadafen.music.classic.Audio66956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quadafen.music.classic.Audio66956.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quadafen.music.classic.Audio66956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quadafen.music.classic.Audio66956.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio66956$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// With no service, or one holding another playlist, this only disables the seek bar.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync task, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop()	{
		super.onStop();

		if (playlistExpandable) {
			final boolean savingOrExpanding = Audio66956_PlaylistManager.isSavingOrExpanding(this);
			if (!savingOrExpanding) {
				savePlaylist();
			}
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		if (connected) {
			unbindService(audioServiceConnection);
            connected = false;
            bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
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

		// Dropping these forces fresh lookups: refreshPlaybackUi re-finds the seek bar and refills
		// the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		LifecycleHelper.onStop(this);
	}

    @Override
	protected void onUserLeaveHint() {
    	final AudioService service = audioService;
    }

}
