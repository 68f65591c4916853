/*
 * Turns playback broadcasts from the audio service into updates on the Audio66936 screen. The
 * activity builds it with itself, registers it for five actions in onStart and unregisters it in
 * onStop. Each onReceive reads the action and its extras, then calls the activity's update methods
 * or touches its seekBar, statusText and audioService fields. A broadcast is dropped entirely,
 * errors included, unless the activity's playlist is the one the service is playing.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio66936$AudioServiceReceiver extends BroadcastReceiver {

        //Sets up a broadcast receiver routine to handle intents

        final Audio66936 activity;

        /**
         * Keeps the activity for the receiver's lifetime; onReceive dereferences it in every
         * branch without a null check, so it must not be null.
         */
        public Audio66936$AudioServiceReceiver(Audio66936 activity) {
            super();
            this.activity = activity;
        }

        /**
         * Registered without a handler, so this runs on the main thread and can touch views
         * directly; the isPlayingPlaylist test is made once per broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // Update UI based on broadcasted state of audio service
            String action = intent.getAction();
            
            // Ignore changes if not playing from playlist

            if (activity.isPlayingPlaylist()) {

                // A state change carries the new PlayerState by name; after the per-state update,
                // the list is redrawn so rows show the new state.
                if ("quadafen.music.classic.broadcast.STATE_CHANGED".equals(action)) {
                    
                    String stateName = intent.getStringExtra("quadafen.music.classic.extra.STATE");
                    intent.getIntExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
                    
                    // valueOf throws IllegalArgumentException for a name that is not a PlayerState
                    // constant, and NullPointerException when the STATE extra is absent, so
                    // senders must always supply it.
                    PlayerState state = PlayerState.valueOf(stateName);
                    
                    switch (state)
                    { 
                    // A track is loading: show its text, show the pause button (true means
                    // started), stop any paused-time blinking and force position and time to zero
                    // before the first position update arrives.
                    case Preparing: {
                        // Display the track that is loading on the now playing line 
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();

                        // Force current position to 0
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    }
                        
                    // On stop the title is cleared, except when it already shows the no-track
                    // placeholder, which is left in place.
                    case Stopped: {
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlink();
                                    
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle(""); 
                        }
                        break;
                    }
                        
                    // updateSeekBar re-reads duration and position from the service and, while it
                    // plays, schedules the next progress refresh.
                    case Playing: {
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        break;
                    }
                        
                    // Paused: show the play button and blink the current time until playback
                    // resumes or stops.
                    case Paused: {
                        activity.updatePlayPauseButtons(false);
                        activity.startTimeBlink();
                        break;
                    }
                        
                    default:
                        break;
                    }   
                    
                    // Force update of now playing text
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    // The adapter may not exist yet when a broadcast arrives before the list is
                    // built.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    
                } else if ("quadafen.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
                    
                    // onStop sets seekBar to null, so position updates are ignored until
                    // updateSeekBar looks the bar up again; the same value drives both the bar and
                    // the time text.
                    if (activity.seekBar != null) {
                        int position = intent.getIntExtra("quadafen.music.classic.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(position);
                        activity.setCurrentTime(TimeFormatter.format(position));
                    }
                    
                } else if ("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text becomes the no-track placeholder; when the service
                    // is stopped and a real title is already shown, the title is blanked instead.
                    String nowPlayingText = intent.getStringExtra("quadafen.music.classic.extra.NOW_PLAYING_TEXT");
                    // Set to no selection if text is not available
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = activity.getString(R.string.no_track);
                    } else if (activity.audioService != null) {
                        // Drop text if stopped and a track is already selected
                        if ((activity.audioService.getState() == PlayerState.Stopped) 
                                && (activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                    // setTrackTitle also records the text in statusText, which the Stopped branch
                    // compares against and onSaveInstanceState keeps.
                    activity.setTrackTitle(nowPlayingText);
                    
                } else if ("quadafen.music.classic.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do when the track changes
                } else if ("quadafen.music.classic.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without a message leaves
                    // the title unchanged.
                    String message = intent.getStringExtra("quadafen.music.classic.extra.ERROR_MESSAGE");
                    if (message != null) {
                        activity.setTrackTitle(message);
                    }
                }
            }
        }
    }
