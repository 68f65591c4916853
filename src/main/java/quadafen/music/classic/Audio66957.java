/*
 * Shows the tracks of one playlist in a list and drives their playback through a bound
 * AudioService, with an AudioCacheService for downloads and cached progress. The playlist is built
 * from resource arrays, or, when it is expandable, it is loaded, expanded and saved by the
 * Audio66957_PlaylistManager service, which reports back through broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the two services and registers three receivers, and
 * onStop saves the playlist, unbinds, unregisters and drops cached view references, so each start
 * is matched by a stop. The shuffle and repeat modes are kept in a shared preferences file and
 * copied into both the local playlist and the service's playlist. Scroll position and track-info
 * dialog state are saved in separate stores so the screen can be rebuilt after a restart or a
 * configuration change.
 */
package quadafen.music.classic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

/**
 * Lists the tracks of the playlist and controls their playback through {@link AudioService}.
 */
public class Audio66957 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Static, so one policy object is shared by every instance of this activity; onCreate asks it
     * whether the action bar's home button should act as up.
     */
    private static HomeAsUpPolicy classicModeChecker = new HomeAsUpPolicy();

    static boolean enabled = true;

    /**
     * LifecycleHelper is told about the back press before the default handling, which may finish
     * the activity.
     */
    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * -1 means the theme id has not been read yet; onCreate replaces it with
     * ShareHelper.getThemeId once, and the value is then passed to the action bar and share
     * helpers.
     */
    int displayStyle = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private StreamMode playbackSource = StreamMode.STREAM;
    /**
     * The playlist shown in the list. It is replaced wholesale when the playlist manager reports a
     * loaded or expanded playlist, so the service's playlist may be a different object with the
     * same identity.
     */
    Playlist playlist;
    /**
     * The item whose track information is being fetched for dialog 3; it is kept in the saved
     * state bundle so a rotation during the fetch can resume it.
     */
    AudioItem pendingItem;
    /**
     * Null until the player connection supplies it and reset to null in onDestroy, so every use
     * checks it first.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * Only the latest refresh task is held, so only that one is cancelled in onStop.
     */
    private CacheRefreshTask6 cacheRefreshTask;
    /**
     * True when the track resources need the playlist manager to expand them; it decides whether
     * onStop saves and onRestart reloads the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that progress was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the item is created.
     */
    private boolean refreshProgress;
    private MenuItem refreshItem;
    private Toast toast = null;
    /**
     * Set in every onCreate; the first adapter update with a bound service may then start track 0,
     * and it clears the flag.
     */
    boolean needsScroll;
    /**
     * Mirror of the text last put in the title view, kept so it survives in the saved state and
     * can be compared with the no-track string.
     */
    String statusText;
    boolean audioCacheBound;
    /**
     * bound says the player connection is up; bindRequested stops onStart from binding a second
     * time while a bind started by onStart or playTrack is still pending.
     */
    boolean bound = false;
    private boolean bindRequested = false;
    /**
     * These four flags gate both the context menu entries that are added and the handling of the
     * matching selections.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;
    boolean blinkVisible = false;

    /**
     * Builds the "listening to" text for an item. With a title, any non-empty artist, album and
     * year are added in parentheses, separated by commas, and a Shoutcast item also gets its URI
     * after a space. Without a title the URI alone is used, with no parentheses. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A null item gives an empty
     * string. Every result goes through the listening_to format string.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.getTitle();
            // A missing or empty title falls back to the URI; the metadata branch is reached only
            // when a title exists.
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.getUri();
                } else {
                    nowPlaying = "";
                }
            } else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                // The year value is held in the variable named genre and is shown last, after
                // artist and album.
                String genre = item.getYear();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                // The parentheses are added only when at least one of the three values is
                // non-empty, so a title with no metadata stays bare.
                if (hasArtist || hasAlbum || hasGenre) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasGenre) {
                            nowPlaying += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasGenre) {
                            nowPlaying += ", " + genre;
                        }
                    } else if (hasGenre) {
                        nowPlaying += genre;
                    }
                    nowPlaying += ")";
                }
                // For a Shoutcast item the stream URI follows the title text, separated by a space
                // only when some text is already there.
                if (item.isShoutcast()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Read from the default display in onCreate.
     */
    private int rotation = -1;

    /**
     * Reposted one second later by updateControls while the service is playing, so it acts as a
     * periodic progress tick.
     */
    Runnable progressRunnable = new ProgressRunnable3(this);
    /**
     * Added to list positions to get playlist indexes and subtracted when going back from an index
     * to a list row.
     */
    private int listOffset;

    /**
     * The pause button shows, and the play button hides, only when playback is running and the
     * service is playing this activity's playlist; in every other case the play button shows.
     * Buttons are looked up lazily because onStop does not clear them but the layout may not have
     * them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Syncs the seek bar, the time labels and the play/pause buttons with the service. The seek
     * bar is enabled only while the service plays this playlist; otherwise it is disabled and left
     * as it is. The view is looked up on each call because onStop sets the seekBar field to null.
     */
    final void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track the bar is only reset to zero; the listener and buttons below
                // are still set.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();

                    // The bar's range is the track duration in the service's units, and the
                    // position is set in the same units, so progress equals the playback position.
                    seekBar.setMax(duration);
                    // trackTitle is set to null by playTrack and onStop, so this refreshes the
                    // title once after a new track starts or the activity returns.
                    if (trackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // -1 is treated as an unknown position and shown as zero.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int d = audioService.getDuration();
                    if (d != -1) {
                        setTotalTime(TimeFormatter.format(d));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress runnable is only scheduled while playing; a paused or stopped
                    // player leaves the bar static.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each update, replacing the one from the last call.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener6(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Creates the adapter on the first call and otherwise hands it the current playlist, then
     * restores the scroll position that saveListPosition stored in this activity's private
     * preferences. Nothing happens for a null list view.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            ListAdapter listAdapter = getListAdapter();
            if (listAdapter == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio66957));
            } else {
                ((PlaylistAdapter) listAdapter).setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listPosition = preferences.getInt(LIST_INDEX, 0);
                int listTop = preferences.getInt(LIST_TOP, 0);
                // The saved row index and its pixel offset from the top together restore the exact
                // scroll, not only the first visible row.
                getListView().setSelectionFromTop(listPosition, listTop);
            }

            if (needsScroll
                    && playlist != null
                    && audioService != null) {
                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback of the first track starts only when needsScroll was set and the service
                // is idle, or is stopped on another playlist; the flag is cleared either way.
                if (audioService.isIdle()
                        || (audioService.isStopped() && !sameAs)) {
                    playTrack(0);
                }
                needsScroll = false;
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the shuffle-off icon.
     */
    private void updateShuffleIndicator(PlayOrder mode) {
        ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorImage != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }
    }

    /**
     * Applies a play order to the local playlist and to the service's playlist, shuffling each one
     * for SHUFFLE. The service's playlist is reshuffled only when its order does not already match
     * the local one, so switching to shuffle while both share an order keeps them aligned. The
     * mode is then stored under PLAYLIST_MODE, and a toast appears only for a non-empty message,
     * which the options menu never passes.
     */
    private void setPlaylistMode(PlayOrder mode, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                boolean playlistsMatch = false;
                if (playlist != null) {
                    playlistsMatch = audioServicePlaylist.hasSameOrder(
                            playlist);
                }
                if (!playlistsMatch) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // This named preferences file holds the modes, unlike getPreferences used for scroll
        // position; getPlaylistMode and getRepeatMode read from the same file.
        SharedPreferences preferences = getSharedPreferences(
                "quadafen.music.classic.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Any mode other than ONE_TRACK or ALL_TRACKS shows the repeat-off icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorImage != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, whichever exist, updates the
     * indicator and stores the mode under REPEAT_MODE; the toast follows the same rule as
     * setPlaylistMode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences(
                "quadafen.music.classic.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast instance is created lazily and reused, so each message replaces the text of the
     * same toast; null or empty messages are ignored.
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
     * True only when the service and a local playlist both exist and the service holds the same
     * playlist, by isSamePlaylist rather than by reference. Most controls use this to choose
     * between commanding the service and moving the local cursor.
     */
    final boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Starts playback of the given index. The local cursor is moved first, the playlist is handed
     * to the service and its state saved, auto resume is turned off, and a play intent carrying
     * the index is sent with startService. If the player is not bound yet, the same intent is also
     * used to bind, and the bind is marked as requested so onStart does not bind again; when
     * bound, the controls update at once.
     */
    private void playTrack(int newIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newIndex);
        }
        // The item comes from the adapter at the same index as the cursor; when it is null or the
        // service is missing, only the cursor has moved.
        AudioItem item = (AudioItem) getListAdapter().getItem(newIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.saveState();
            audioService.setAutoResume(false);
            Intent bindIntent = new Intent(audioService.getPlayAction(), null,
                    Audio66957.this, audioService.getClass());
            bindIntent.putExtra("quadafen.music.classic.extra.TRACK_INDEX", newIndex);
            startService(bindIntent);
            // Clearing the cached title view makes the next updateControls fetch the new
            // now-playing text.
            trackTitle = null;
            if (!bound) {
                bindRequested = true;
                bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Used to post the info results from onPrepareDialog so they run after that callback returns.
     */
    private final Handler handler = new Handler();

    TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitle;
    SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The view is looked up lazily and the call is skipped if the layout has no such view.
     */
    private void setTotalTime(String totalTime) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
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
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. External
     * storage must be mounted, the playlist must exist and the index must be valid, or a toast
     * explains the failure. Live streams are refused. A ringtone is also refused when
     * isNonPhoneDevice returns false, that is when a TelephonyManager exists and reports
     * PHONE_TYPE_NONE.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves the item null and leads to the "could not get selected
                // item" toast rather than an exception.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isNonPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The playlist id travels as the folder, next to the item and the ringtone
                        // type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getId());
                        intent.putExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps statusText in step with the view so the text can be saved and compared later even when
     * the view is missing.
     */
    final void setTrackTitle(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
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
     * Reads the repeat mode from the shared preferences, OFF by default. valueOf either returns a
     * constant or throws for an unknown name, so the fallback to the playlist, the service and
     * then OFF is reached only when getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "quadafen.music.classic.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(
                    preferences.getString(
                            "REPEAT_MODE",
                            RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the play order, defaulting to SEQUENTIAL; the playlist and
     * service fallbacks run only when no preferences object is returned.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playlistMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "quadafen.music.classic.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            playlistMode = PlayOrder.valueOf(
                    preferences.getString(
                            "PLAYLIST_MODE",
                            PlayOrder.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlayOrder();
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getPlayOrder();
                } else {
                    playlistMode = PlayOrder.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    /**
     * Keys in getPreferences, the activity's own store, for the first visible row and its top
     * offset.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String LIST_TOP = "listTop";

    /**
     * Records the first visible row and the pixel top of the first child view, 0 when the list has
     * no children, so updateListAdapter can restore the scroll. With a playlist it also stores the
     * player state name and current track index. Called from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        int position = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // getTop of the first child is 0 or negative when that row is partly scrolled out;
        // restoring it keeps the same partial row visible.
        int offset = (v == null) ? 0 : v.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, position);
                editor.putInt(LIST_TOP, offset);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track
     * when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // Without a service or a loaded playlist nothing happens; when the service has no
        // playlist, the loaded one is handed over directly.
        if (audioService != null && loaded != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Compared with the activity's playlist field; both receivers assign loaded to
                // that field before calling, so this checks the loaded list against the service's
                // list.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // A different playlist playing in the service is left alone: the method
                    // returns before setPlaylist, so the service keeps its own list.
                    if (!audioServicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's cursor is kept only if the item at it still matches the item
                    // the service reports as current; otherwise the index is looked up again in
                    // the loaded list.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameItem(
                            audioServicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service is on a track that sits at index 7 in the
                            // loaded list; indexOf returns 7, and if the item object does not
                            // match, the URI lookup is tried instead. -1 means neither lookup
                            // found it.
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Try looking up by URI.
                                currentIndex = loaded.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's cursor
                    // unchanged.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded playlist takes the service's player state so the list shows the same
                // playing or paused marker.
                loaded.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(loaded);
            audioService.saveState();
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the cache's
     * final path exists; without the cache service every track reads as not cached.
     */
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFinalPath(uri)).exists();
    }

    /**
     * Brings the cache state of each track in line with the cache files and the player.
     */
    final void refreshCacheStates() {
        // A new task is started on every call; the field keeps only the latest one for cancelling
        // in onStop.
        cacheRefreshTask = new CacheRefreshTask6(this);
        cacheRefreshTask.execute();
    }

    /**
     * Once the player is bound, the shuffle and repeat indicators show the saved modes.
     */
    static void onServiceReady(Audio66957 form) {
        form.updateShuffleIndicator(form.getPlaylistMode());
        form.updateRepeatIndicator(form.getRepeatMode());
    }

    /**
     * Both connections receive this activity so they can set the service fields and the bound
     * flags when the services connect.
     */
    private ServiceConnection playerConnection = new PlaybackServiceConnection2(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection9(this);

    /**
     * Drives the blinking started while playback is paused and stopped when it plays, prepares or
     * stops.
     */
    ProgressHandler progressHandler =
            new ProgressHandler(new BlinkRunnable5(Audio66957.this));

    /**
     * Removing the action view brings back the normal refresh icon; the pending flag is cleared so
     * a later menu rebuild does not bring the spinner back.
     */
    final void hideProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshProgress = false;
    }

    /**
     * If the refresh item exists the spinner is shown now; otherwise the request is kept in
     * refreshProgress and onCreateOptionsMenu shows it once the item is created.
     */
    private void showProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    /**
     * Asks the playlist manager service to expand the playlist. The playlist is built with the id,
     * source, modes and owner but without tracks, and is published through the manager's static
     * setter; the track resource arrays and the JSON file name go in the intent, and the manager
     * is asked to save after expanding. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast, either of which can hide the spinner. If the builder gives null, a toast appears
     * and the list is refreshed with the current playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "quadafen.music.classic.Audio66957.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio66957_PlaylistManager.class);
        Playlist audioList = new PlaylistExpander(this)
                .setId("Audio66957/playlist_483263_499528_66957")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName()).build();
        if (audioList != null) {
            Audio66957_PlaylistManager.setCurrentPlaylist(audioList);
            intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio66957_track_files);
            intent.putExtra("quadafen.music.classic.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio66957_track_titles);
            intent.putExtra("quadafen.music.classic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio66957_track_descriptions);
            intent.putExtra("quadafen.music.classic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio66957_track_types);
            intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME",
                    "Audio66957_playlist.json");
            intent.putExtra(
                    "quadafen.music.classic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            showProgress();
        } else {
            Toast.makeText(Audio66957.this,
                    R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Returns true when no TelephonyManager is available or when its phone type is anything other
     * than PHONE_TYPE_NONE; the ringtone menu entry and the ringtone check in setRingtone both
     * depend on this result.
     */
    private boolean isNonPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the transport buttons and the two mode indicators. Play and pause go to the service
     * when it is bound; previous and next command the service only while it plays this playlist
     * and otherwise move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so play always starts
                    // this list, beginning at its current index or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.saveState();
                    Intent bindIntent = new Intent(audioService.getPlayAction(), null,
                            Audio66957.this, audioService.getClass());
                    int startTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    bindIntent.putExtra("quadafen.music.classic.extra.TRACK_INDEX",
                            startTrackIndex);
                    bindIntent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE",
                            0);
                    startService(bindIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio66957.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio66957.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio66957.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // Only the local cursor moves here; the list is redrawn so the highlighted
                        // row follows the cursor.
                        playlist.previous();
                        BaseAdapter listAdapter =
                                ((BaseAdapter) getListAdapter());
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio66957.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio66957.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(TrackAdvanceReason.MANUAL);
                        BaseAdapter listAdapter =
                                ((BaseAdapter) getListAdapter());
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio66957.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // A two-state toggle: SEQUENTIAL switches to SHUFFLE and any other stored mode
                // switches to SEQUENTIAL.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * The menu item id holds the list position and the group id picks the action; adding
     * listOffset turns the position into a playlist index. An id of -1 goes straight to the
     * default handling, and so do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int menuItemIndex = itemId;
            itemId = menuItemIndex + listOffset;
            boolean handled = true;
            switch (item.getGroupId()) {
                case 1:
                    // Each ringtone action runs only while its enabled flag is set, matching the
                    // entries onCreateContextMenu adds.
                    if (ringtoneEnabled) {
                        setRingtone(itemId,
                                RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setRingtone(itemId,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setRingtone(itemId,
                                RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // The share text is the item's now-playing text; the app name variant is
                        // used when that text is empty. The chooser is started only if an intent
                        // was built.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = nowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ShareHelper.getAppName(this, displayStyle));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            boolean isStream = audioItem.getType().isLiveStream();
                            if (isStream) {
                                // Both branches keep the item; showDialog(3) then opens the
                                // progress dialog, whose onPrepareDialog picks a stream, asset or
                                // file info task for pendingItem.
                                pendingItem = audioItem;
                            } else {
                                pendingItem = audioItem;
                            }
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback at the chosen index.
                case 14:
                    playTrack(itemId);
                    break;
                case 15: {
                    playTrack(itemId);
                    break;
                }
                case 16:
                    // Pause is sent only when the service plays this playlist and the chosen row
                    // is its current track; other rows are ignored. State is saved and auto resume
                    // turned off first.
                    if (audioService != null && playlist != null) {
                        boolean isSameAs = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        if (isSameAs && playlist.isCurrentIndex(itemId)) {
                            audioService.saveState();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    Audio66957.this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    // Stop follows the same rule as pause: only for the current track of the
                    // playing playlist.
                    if (audioService != null && playlist != null) {
                        if (playlist != null) {
                            boolean isSameAs = playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                            if (isSameAs && playlist.isCurrentIndex(itemId)) {
                                audioService.saveState();
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getStopAction(), null,
                                        Audio66957.this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 18:
                    // Restarts a track from the start. For the current track of the playing
                    // playlist the service seeks to 0 and the cached progress is reset; for any
                    // other row only the cached progress is reset, which needs the bound cache
                    // service. The list redraws only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean isSameAs = false;
                        boolean updatedPlaylist = false;
                        if (playlist != null) {
                            isSameAs = playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                            if (isSameAs && playlist.isCurrentIndex(itemId)) {
                                audioService.saveState();
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(
                                            playlist.getItemUri(itemId), 0);
                                }
                                updatedPlaylist = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(
                                            playlist.getItemUri(itemId), 0);
                                    updatedPlaylist = true;
                                }
                            }
                        }
                        if (updatedPlaylist) {
                            BaseAdapter listAdapter =
                                    ((BaseAdapter) getListAdapter());
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 11:
                    // Starts a download only for cacheable items that are not live streams. With
                    // the cache service bound it is called directly; otherwise a DOWNLOAD intent
                    // starts the service with the URI. This group asks for autoplay and group 12
                    // does not.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()
                                    && !audioItem.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "quadafen.music.classic.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("quadafen.music.classic.extra.FROM_URI",
                                            audioItem.getUri());
                                    intent.putExtra("quadafen.music.classic.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()
                                    && !audioItem.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            audioItem.getUri(), false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "quadafen.music.classic.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("quadafen.music.classic.extra.FROM_URI",
                                            audioItem.getUri());
                                    intent.putExtra("quadafen.music.classic.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(
                                    audioItem.getUri());
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy through the bound service, or through a DELETE
                    // intent that starts the service when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(
                                        audioItem.getUri());
                            } else {
                                Intent intent = new Intent(
                                        "quadafen.music.classic.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("quadafen.music.classic.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
            return handled;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        final ViewStub importedControlsStub = (ViewStub) findViewById(
                R.id.music_controls);
        if (importedControlsStub != null) {
            // The controls layout is inflated into the stub, and the inflated view keeps no id of
            // its own because of the -1 passed as inflated id; if inflation gives null, the stub
            // is hidden.
            importedControlsStub.setLayoutResource(R.layout.music_controls);
            importedControlsStub.setInflatedId(-1);
            View importedControlsView = importedControlsStub.inflate();
            if (importedControlsView == null) {
                importedControlsStub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) importedControlsView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // A color that ColorParser rejects leaves the title in its default color.
                    try {
                        trackTitle.setTextColor(ColorParser.parse(
                                "#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // The play and pause buttons are cached in fields for updatePlayPauseButtons; the other
        // controls are only looked up to attach the click listener.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        if (displayStyle == -1) {
            displayStyle = ShareHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ShareHelper.setupActionBar(actionBar, false,
                    classicModeChecker.shouldUseHomeAsUp(this, "classic"));
            ShareHelper.applyTheme(this, actionBar, displayStyle);
        }
        ListView list = getListView();
        // Long presses on list rows then open the menu built in onCreateContextMenu.
        registerForContextMenu(list);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(),
                    R.drawable.audio66957_background_image);
        }

        boolean restored = false;
        if (savedInstanceState != null) {
            // A restored info dialog, or a pending info fetch, counts as restored; that changes
            // the maximum playlist age below.
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restored = pendingItem != null ? true : trackInfoShowing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and supplies fresh
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Set on every creation, so the first adapter update with a bound service may start track
        // 0.
        needsScroll = true;
        boolean loading = Audio66957_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio66957_track_types,
                    R.array.Audio66957_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is reused unless track info is being restored.
                long maxAge = 0L;
                // 86400000 ms is 24 × 60 × 60 × 1000. A max age of 0 is passed while an info
                // dialog or fetch is being restored.
                if (!trackInfoShowing && !restored) {
                    maxAge = 86400000L;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored modes, and shown at once.
                playlist = new PlaylistExpander(this)
                        .setId("Audio66957/playlist_483263_499528_66957")
                        .setTracks(this, R.array.Audio66957_track_files,
                                R.array.Audio66957_track_titles,
                                R.array.Audio66957_track_descriptions,
                                R.array.Audio66957_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName()).build();
                updateListAdapter(list);
            }
        } else {
            // On a fresh start during a load the expandable flag must be computed; after a restart
            // the bundle already restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio66957_track_types,
                        R.array.Audio66957_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean expanding = Audio66957_PlaylistManager.isExpanding(this);
            if (expanding) {
                showProgress();
            }
        }
        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this,
                (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.setup(this);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for a row whose playlist index is valid. Every item gets the row
     * position as its id, not the playlist index, so onContextItemSelected adds listOffset back.
     * The info entry (group 6) is added only when the item exists; the ringtone entry also needs
     * isNonPhoneDevice to return true.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo contextMenuInfo =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        int itemIndex = contextMenuInfo.position;
        int index = itemIndex + listOffset;

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, itemIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isNonPhoneDevice()) {
                menu.add(1, itemIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new InfoTaskCancelListener(this));
                break;
            case 2:
                infoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog infoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogOkListener2(this))
                        .setOnCancelListener(
                                new DialogDismissListener(this)).create();
                dialog = infoDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is wired to a share provider whose intent is built once here from the current
     * track, so it reflects the track at the time the menu was created. The refresh item is kept
     * only for expandable playlists; when refreshProgress was set before the item existed, the
     * spinner is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider) shareMenuItem
                                .getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean superResult = super.onCreateOptionsMenu(menu);
        return superResult;
    }

    /**
     * Builds a plain text share intent. With a service track, the text is the now-playing text
     * unless it is empty or equals the no-track string, followed by the URI for a Shoutcast item.
     * Without one, the local playlist's current item is described through nowPlayingText. Example:
     * service text "Song" on a Shoutcast item gives listening_to("Song") + " " + its URI. An empty
     * result falls back to the app name.
     */
    private Intent createShareIntent() {
        String subject = "";
        if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track))) {
                subject += getString(R.string.listening_to, trackTitle);
            }
            AudioItem currItem = audioService.getCurrentItem();
            if (currItem != null && currItem.isShoutcast()) {
                if (subject.length() > 0) {
                    subject += " ";
                }
                subject += currItem.getUri();
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                subject = nowPlayingText(
                        playlist.getCurrentItem());
            }
        }
        if (subject.length() == 0) {
            subject = getString(R.string.listening_to,
                    ShareHelper.getAppName(this, displayStyle));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
        return shareIntent;
    }

    @Override
    protected void onDestroy() {
        // The running track info task is cancelled so its callback does not touch this finished
        // activity; the background image's drawables are cleared so the view no longer holds them.
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    private Parcelable listState;

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row position plus listOffset gives the playlist index; negative results are ignored.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false, such as the shuffle items, are also passed on to
        // ShareHelper.handleMenuItem and then to the default handling.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio66957.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // the same rows.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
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
                // Scrolls to the current track's row, index minus listOffset; with no playlist or
                // no valid current index a toast says there is no current track.
                if (playlist != null) {
                    AudioService service = audioService;
                    if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = ShareHelper.handleMenuItem(this, item)
                    || super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // The scroll position is saved on every pause, not only on exit, so any later rebuild of
        // the list can restore it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional field (artist, album, year, Shoutcast, description) shows its
                // heading, divider line and text only when the string is non-empty, and hides all
                // three otherwise; a missing title shows a placeholder instead.
                if (trackInfoShowing) {
                    if (infoView != null) {
                        TextView trackTitleTextView = (TextView) infoView.findViewById(R.id.title_text);
                        if (trackTitleTextView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                trackTitleTextView.setText(trackInfoTitle);
                            } else {
                                trackTitleTextView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistTextHeading = infoView.findViewById(R.id.artist_heading);
                        View artistTextLine = infoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistTextHeading != null) {
                                artistTextHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistTextLine != null) {
                                artistTextLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistTextHeading != null) {
                                artistTextHeading.setVisibility(View.GONE);
                            }
                            if (artistTextLine != null) {
                                artistTextLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumTextHeading = infoView.findViewById(R.id.album_heading);
                        View albumTextLine = infoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumTextHeading != null) {
                                albumTextHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumTextLine != null) {
                                albumTextLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumTextHeading != null) {
                                albumTextHeading.setVisibility(View.GONE);
                            }
                            if (albumTextLine != null) {
                                albumTextLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearTextHeading = infoView.findViewById(R.id.year_heading);
                        View yearTextLine = infoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearTextHeading != null) {
                                yearTextHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearTextLine != null) {
                                yearTextLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearTextHeading != null) {
                                yearTextHeading.setVisibility(View.GONE);
                            }
                            if (yearTextLine != null) {
                                yearTextLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                        } else {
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
                        View descriptionTextHeading = infoView.findViewById(R.id.description_heading);
                        View descriptionTextLine = infoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionTextHeading != null) {
                                descriptionTextHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextLine != null) {
                                descriptionTextLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                ScrollView scrollView = (ScrollView) infoView.findViewById(
                                        R.id.scrollview);
                                // The scroll runnable is posted to the scroll view, so it runs
                                // after the dialog's current setup finishes.
                                if (scrollView != null) {
                                    scrollView.post(new ScrollRunnable5(
                                            Audio66957.this, scrollView));
                                }
                            }
                        } else {
                            if (descriptionTextHeading != null) {
                                descriptionTextHeading.setVisibility(View.GONE);
                            }
                            if (descriptionTextLine != null) {
                                descriptionTextLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Streams are queried by URL, assets through a file descriptor and other items by
                // file name; each task is kept in playlistTask so onDestroy can cancel it.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        pendingItem = item;
                        StreamInfoCallback3 callback =
                                new StreamInfoCallback3(
                                        this, item);
                        CacheTrackInfoTask remoteTask = new CacheTrackInfoTask(callback);
                        playlistTask = remoteTask;
                        String url = item.getUri();
                        remoteTask.execute(url);
                    } else {
                        pendingItem = item;
                        TrackInfoCallback3 callback =
                                new TrackInfoCallback3(
                                        this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask =
                                    new AssetInfoTask(callback);
                            playlistTask = assetTask;
                            try {
                                String basename = item.getUri();
                                String folder = (playlist != null) ? playlist.getId() : null;
                                // Assets live under a folder named by the playlist id. Example: id
                                // "A" and URI "b.mp3" give "A/b.mp3"; a null or empty id gives
                                // "b.mp3".
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + basename : basename;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                playlistTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ShowInfoRunnable(
                                            Audio66957.this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            playlistTask = fileTask;
                            String filename = item.getUri();
                            fileTask.execute(filename);
                        }
                    }
                } else {
                    // With no pending item, an error runnable is posted instead of starting a
                    // task.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable4(
                                Audio66957.this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu is shown; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                PlayOrder mode = getPlaylistMode();
                MenuItem selectedItem = shuffleSubMenu.findItem(
                        mode == PlayOrder.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode mode = getRepeatMode();
                int repeatModeItemId;
                switch (mode) {
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = repeatSubMenu.findItem(
                        repeatModeItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        boolean superResult = super.onPrepareOptionsMenu(menu);
        return superResult;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists depend on the manager. An EXPANDED status expands again, and a
        // SAVED status reloads the saved file if it is under a day old (86400000 ms); other
        // statuses do nothing.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio66957_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, after the list exists, and then applied once and cleared.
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

    private boolean retainingConfig;

    /**
     * Marks that a configuration change is under way; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();

        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && infoView != null) {
            View trackInfoScrollView = infoView.findViewById(
                    R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                refreshProgress);
        outState.putBoolean(
                "NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binding happens only when neither bound nor already requested, so a bind started by
        // playTrack is not repeated; the cache service is bound in the same step. Receivers are
        // registered only when their field is null. updateControls at the end shows whatever the
        // service reported before this start.
        super.onStart();
        LifecycleHelper.onStart(this);
        ShareHelper.updateActionBar(getSupportActionBar(),
                displayStyle);
        playbackSource = PodcastPreferences.getPlayerType(
                this);
        if (!bound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("quadafen.music.classic.audio.action.START", null,
                    Audio66957.this, AudioService.class);
            // PLAYER_TYPE 0 is sent with the start action, the same value the play button sends.
            intent.putExtra("quadafen.music.classic.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter =
                    new IntentFilter("quadafen.music.classic.broadcast.STATE_CHANGED");
            serviceFilter.addAction("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("quadafen.music.classic.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("quadafen.music.classic.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("quadafen.music.classic.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneSetFilter = new IntentFilter(
                    "quadafen.music.classic.SetRingtoneService.RINGTONE_SET");
            ringtoneSetFilter.addAction("quadafen.music.classic.SetRingtoneService.ERROR");
            ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneSetFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "quadafen.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "quadafen.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "quadafen.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "quadafen.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("quadafen.music.classic.Audio66957.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(
                    this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateControls();
    }

    /**
     * Asks the playlist manager to load the saved JSON file; the manager answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist. A max
     * age of 0 is passed when restoring track info.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("quadafen.music.classic.Audio66957.PlaylistManager.action.LOAD",
                null, this, Audio66957_PlaylistManager.class);
        intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME",
                "Audio66957_playlist.json");
        intent.putExtra("quadafen.music.classic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is published through the manager's static setter before the service starts,
     * because the intent carries only the file name.
     */
    final void requestPlaylistSave() {
        Intent intent = new Intent("quadafen.music.classic.Audio66957.PlaylistManager.action.SAVE",
                null, this, Audio66957_PlaylistManager.class);
        intent.putExtra("quadafen.music.classic.PlaylistManager.extra.FILENAME",
                "Audio66957_playlist.json");
        Audio66957_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless a save is already running.
        if (playlistExpandable && !Audio66957_PlaylistManager.isSaving(this)) {
            requestPlaylistSave();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Both bound flags are reset so the next onStart binds again; bindRequested is cleared
        // only together with the player binding.
        if (bound) {
            unbindService(playerConnection);
            bound = false;
            bindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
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
        // These views are looked up again when the activity returns, and the spinner is hidden
        // since the refresh item may not survive.
        trackTitle = null;
        seekBar = null;
        hideProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * The track info task for dialog 3, replaced whenever a new fetch starts and cancelled in
     * onDestroy.
     */
    TrackInfoTask playlistTask;
    Audio66957_PlaylistManager loadTask;

    private ImageView backgroundImage;
    /**
     * These fields hold the info dialog's contents and scroll offset so it can be rebuilt after a
     * configuration change; onSaveInstanceState writes them and onCreate reads them back.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View infoView;

    /**
     * Applies the playlist manager's broadcasts to the activity: a loaded or expanded playlist
     * replaces the activity's playlist, is synced with the service and shown, while a failed load
     * starts an expansion and an expansion error hides the spinner.
     */
    static class PlaylistManagerReceiver extends BroadcastReceiver {

        final Audio66957 form;

        public PlaylistManagerReceiver(Audio66957 form) {
            super();
            this.form = form;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quadafen.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local list; it is true when the service has no playlist and
                // false when the service is not bound.
                boolean playlistsMatch = form.audioService != null
                        && (form.audioService.getPlaylist() == null
                        || form.audioService.getPlaylist().isSamePlaylist(form.playlist));
                RepeatMode repeatMode = form.getRepeatMode();
                PlayOrder playlistMode = form.getPlaylistMode();
                Playlist audioList = Audio66957_PlaylistManager.getCurrentPlaylist();
                if (audioList != null) {
                    form.playlist = audioList;
                    // The stored modes override whatever modes the loaded file carried, so the
                    // user's latest choices win.
                    form.playlist.setRepeatMode(repeatMode);
                    form.playlist.setPlayOrder(playlistMode);
                    form.syncServicePlaylist(form.playlist);
                    form.updateListAdapter(form.getListView());
                    form.updateShuffleIndicator(form.getPlaylistMode());
                    form.updateRepeatIndicator(form.getRepeatMode());
                    // A loaded playlist is saved again at once; the expanded case below skips this
                    // because the expansion request already asked the manager to save.
                    form.requestPlaylistSave();
                    // When the service was already on this playlist, or had none, it gets the new
                    // object so both share one playlist instance.
                    if (playlistsMatch) {
                        form.audioService.setPlaylist(form.playlist);
                        form.audioService.saveState();
                    }
                    form.updateControls();
                    // When the current playlist is paused, the progress blinking is started after
                    // updateControls.
                    if (form.audioService != null
                            && form.isPlayingCurrentPlaylist()
                            && form.audioService.getState() == PlayerState.Paused) {
                        if (form.progressHandler != null) {
                            form.progressHandler.start();
                        }
                    }
                    form.refreshCacheStates();
                }
            } else if ("quadafen.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so the resources are expanded instead.
                form.expandPlaylist();
            } else if ("quadafen.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistsMatch = form.audioService != null
                        && (form.audioService.getPlaylist() == null
                        || form.audioService.getPlaylist().isSamePlaylist(form.playlist));
                RepeatMode repeatMode = form.getRepeatMode();
                PlayOrder playlistMode = form.getPlaylistMode();
                Playlist audioList = Audio66957_PlaylistManager.getCurrentPlaylist();
                if (audioList != null) {
                    form.playlist = audioList;
                    form.playlist.setRepeatMode(repeatMode);
                    form.playlist.setPlayOrder(playlistMode);
                    form.syncServicePlaylist(form.playlist);
                    form.updateListAdapter(form.getListView());
                    form.updateShuffleIndicator(form.getPlaylistMode());
                    form.updateRepeatIndicator(form.getRepeatMode());
                    if (playlistsMatch) {
                        form.audioService.setPlaylist(form.playlist);
                        form.audioService.saveState();
                    }
                    form.refreshCacheStates();
                }
                // The spinner is hidden even when the manager returned no playlist.
                form.hideProgress();
            } else if ("quadafen.music.classic.Audio66957.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // ignore
            } else if ("quadafen.music.classic.Audio66957.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "quadafen.music.classic.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus statusEnum =
                            PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            form.hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    static class SetRingtoneReceiver extends BroadcastReceiver {

        final Audio66957 form;

        public SetRingtoneReceiver(Audio66957 form) {
            super();
            this.form = form;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quadafen.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("quadafen.music.classic.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    static class AudioCacheServiceReceiver extends BroadcastReceiver {

        Audio66957 form;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    static class AudioServiceReceiver extends BroadcastReceiver {

        final Audio66957 form;

        public AudioServiceReceiver(Audio66957 form) {
            super();
            this.form = form;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (form.isPlayingCurrentPlaylist()) {
                if ("quadafen.music.classic.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            intent.getStringExtra("quadafen.music.classic.extra.STATE");
                    int playerType =
                            intent.getIntExtra("quadafen.music.classic.extra.PLAYER_TYPE",
                                    0);
                    // valueOf throws if the state extra is missing or names no PlayerState.
                    PlayerState state = PlayerState.valueOf(stateName);
                    switch (state) {
                        case Preparing: {
                            if (form.audioService != null) {
                                form.setTrackTitle(form.audioService.getNowPlayingText());
                            }
                            // Preparing already shows the pause button and resets the time, before
                            // the track has a duration.
                            form.updatePlayPauseButtons(true);
                            if (form.progressHandler != null
                                    && form.timeCurrent != null) {
                                form.progressHandler.stop();
                                form.timeCurrent.setVisibility(View.VISIBLE);
                            }
                            if (form.seekBar != null) {
                                form.seekBar.setProgress(0);
                            }
                            form.setCurrentTime("0:00");
                            break;
                        }
                        case Playing: {
                            // updateControls sets the duration and position and schedules the
                            // progress tick; the blinking from a pause is stopped and the time
                            // label made visible again.
                            form.updateControls();
                            form.updatePlayPauseButtons(true);
                            if (form.progressHandler != null
                                    && form.timeCurrent != null) {
                                form.progressHandler.stop();
                                form.timeCurrent.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused:
                            form.updatePlayPauseButtons(false);
                            if (form.progressHandler != null) {
                                // Pausing starts the blinking of the progress display.
                                form.progressHandler.start();
                            }
                            break;
                        case Stopped:
                            if (form.seekBar == null) {
                                form.seekBar = (SeekBar) form.findViewById(
                                        R.id.seekbar);
                            }
                            if (form.seekBar != null) {
                                form.seekBar.setProgress(0);
                            }
                            form.setCurrentTime("0:00");
                            form.updatePlayPauseButtons(false);
                            // The Stopped state also stops the blinking, the same as
                            // Preparing and Playing.
                            if (form.progressHandler != null
                                    && form.timeCurrent != null) {
                                form.progressHandler.stop();
                                form.timeCurrent.setVisibility(View.VISIBLE);
                            }
                            // A stopped player clears the title unless it already shows the
                            // no-track text.
                            if (form.statusText != null
                                    && !form.statusText.equals(form.getString(R.string.no_track))) {
                                form.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after any state change so row markers follow the player.
                    BaseAdapter listAdapter =
                            ((BaseAdapter) form.getListAdapter());
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("quadafen.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
                    if (form.seekBar != null) {
                        int newPosition = intent.getIntExtra("quadafen.music.classic.extra.SEEK_POSITION",
                                0);
                        // The new position is applied directly to the bar and the time label,
                        // without asking the service.
                        form.seekBar.setProgress(newPosition);
                        form.setCurrentTime(TimeFormatter.format(newPosition));
                    }
                } else if ("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                        action)) {
                    String title = intent.getStringExtra(
                            "quadafen.music.classic.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no-track string. A non-empty text is
                    // blanked while the player is stopped and the title is not already the
                    // no-track string, which keeps a stopped screen empty.
                    if (title != null && title.length() != 0) {
                        if (form.audioService != null
                                && form.audioService.getState() == PlayerState.Stopped
                                && form.statusText != null
                                && !form.statusText.equals(form.getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = form.getString(R.string.no_track);
                    }
                    form.setTrackTitle(title);
                } else if ("quadafen.music.classic.broadcast.ERROR".equals(action)) {
                    String err = intent.getStringExtra(
                            "quadafen.music.classic.extra.ERROR_MESSAGE");
                    // Error messages replace the track title; a missing message leaves the title
                    // unchanged.
                    if (err != null) {
                        form.setTrackTitle(err);
                    }
                }
            }
        }
    }

}
