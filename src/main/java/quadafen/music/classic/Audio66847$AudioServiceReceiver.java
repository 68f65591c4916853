/*
 * Turns playback broadcasts from the audio service into updates of the Audio66847 screen. State
 * changes drive the play/pause buttons, the time blinking, the SeekBar and the list. Position
 * changes move the SeekBar and the current time, and now-playing text and error broadcasts set the
 * title. Every broadcast is dropped unless the service holds the activity's own playlist. The
 * receiver reads the activity's package-visible fields directly; Audio66847 creates and registers
 * it in onStart and unregisters it in onStop.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// Receives broadcasts from the audio service.
public class Audio66847$AudioServiceReceiver extends BroadcastReceiver {
    final Audio66847 activity;

    public Audio66847$AudioServiceReceiver(Audio66847 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Handle what we're interested in here.
        String action = intent.getAction();
        // isPlayingThisPlaylist is false while the activity has no bound service or no playlist,
        // so broadcasts that arrive before binding are ignored as well.
        if (!activity.isPlayingThisPlaylist()) {
            return;
        }
        if ("quadafen.music.classic.broadcast.STATE_CHANGED".equals(action)) {
            String stateStr =
                    intent.getStringExtra("quadafen.music.classic.extra.STATE");
            intent.getIntExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
            // valueOf throws IllegalArgumentException for a name that is not a PlayerState
            // constant, and NullPointerException when the STATE extra is missing.
            PlayerState state = PlayerState.valueOf(stateStr);
            switch (state) {
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(
                                activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlinking();
                    // Reset the SeekBar.
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;
                // Playing.
                case Playing:
                    // Update the SeekBar and buttons.
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlinking();
                    break;
                // Paused.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startTimeBlinking();
                    break;
                // Stopped.
                case Stopped:
                    // Update the SeekBar and buttons.
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopTimeBlinking();
                    // Clear the title unless it already shows "No track".
                    if ((activity.statusText == null) ||
                            activity.statusText.equals(
                                    activity.getString(
                                            R.string.no_track))) {
                        // Keep the current title.
                    } else {
                        // Reached only when the shown title is neither null nor the no_track
                        // string; in those two cases the title is left as it is.
                        activity.setTrackTitle("");
                    }
                    break;
                default:
                    break;
            }

            // Update the list.
            BaseAdapter listAdapter =
                    (BaseAdapter)activity.getListAdapter();
            // The rows are redrawn after every state broadcast, whatever the new state is.
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } else if ("quadafen.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates are dropped while the activity holds no SeekBar reference, for
            // example between onStop and the next updateSeekBar.
            if (activity.seekBar != null) {
                int newPosition =
                        intent.getIntExtra(
                                "quadafen.music.classic.extra.SEEK_POSITION", 0);
                // SEEK_POSITION defaults to 0, so a broadcast without it rewinds the bar and shows
                // the formatted time for 0.
                activity.seekBar.setProgress(newPosition);
                activity.setCurrentTime(
                        TimeFormatter.format(newPosition));
            }
        } else if ("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                action)) {
	        // This message shouldn't change the title if media playback is stopped
            // and the current title isn't "No track".
            String text =
                    intent.getStringExtra("quadafen.music.classic.extra.NOW_PLAYING_TEXT");
            // Empty or missing text shows the no_track string. Otherwise, when the service reports
            // Stopped and the current title is neither null nor no_track, the title is blanked
            // instead of showing the new text.
            if ((text == null) ||
                    (text.length() == 0)) {
                text = activity.getString(R.string.no_track);
            } else
                    if ((activity.audioService != null)
                            && (activity.audioService.getState() ==
                            PlayerState.Stopped)) {
						if ((activity.statusText != null) &&
								!activity.statusText.equals(
										activity.getString(
												R.string.no_track))) {
                            text = "";
                        }
            }
            activity.setTrackTitle(text);
        } else if ("quadafen.music.classic.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to do for track changes.
        } else if ("quadafen.music.classic.broadcast.ERROR".equals(action)) {
            // Display the error message.
            String errorMsg =
                    intent.getStringExtra(
                            "quadafen.music.classic.extra.ERROR_MESSAGE");
            // Without an ERROR_MESSAGE extra the current title stays unchanged.
            if (errorMsg != null) {
                activity.setTrackTitle(errorMsg);
            }
        }
    }
}
