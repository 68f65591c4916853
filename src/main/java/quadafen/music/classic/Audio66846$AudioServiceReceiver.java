/*
 * Turns playback broadcasts from the audio service into updates of the owning Audio66846 screen,
 * writing straight into its package-visible fields and helpers. Nothing happens unless
 * isPlaylistPlaying reports that the service holds this activity's playlist. A STATE_CHANGED
 * broadcast resets or refreshes the seek bar, current time, play/pause buttons and progress
 * indicator for the new PlayerState, then redraws the list. POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts update the seek bar and time, or the title.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio66846$AudioServiceReceiver extends BroadcastReceiver {
	
	final Audio66846 activity;
	
	public Audio66846$AudioServiceReceiver(
			Audio66846 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts about a service playing some other playlist leave this screen untouched.
        if (activity.isPlaylistPlaying()) {
            if ("quadafen.music.classic.broadcast.STATE_CHANGED".equals(action)) {
                
                // Interpret extras
                String playerStateName = intent
                        .getStringExtra("quadafen.music.classic.extra.STATE");
                intent.getIntExtra(
                        "quadafen.music.classic.extra.PLAYER_TYPE",
                        0);
                // The STATE extra must be the exact name of a PlayerState constant; valueOf throws
                // on a missing or unknown name.
                PlayerState playerState = PlayerState.valueOf(playerStateName);
                
                // Set button visibility
                switch (playerState) {
                case Stopped:

                    // Reset seek bar and current time
                    if (activity.seekBar == null) {
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before being reset.
                        activity.seekBar = (SeekBar) activity
                                .findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    activity.updatePlayPauseButtons(false);
                    if (activity.indicator != null && activity.timeCurrent != null) {
                        activity.indicator.stop();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }                   
                    if (activity.statusText != null) {
                        // The title is blanked unless it already shows the no_track text, which
                        // then stays visible.
                        if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                    }
                    break;
                case Preparing:
                    if (activity.audioService != null) {
                        // Shows the upcoming track's text from the service before playback starts.
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());                        
                    }
                    activity.updatePlayPauseButtons(true);
                    if (activity.indicator != null && activity.timeCurrent != null) {
                        activity.indicator.stop();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }                   
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;
                case Playing:
                    // updateSeekBar re-reads duration and position from the service and, while
                    // playing, schedules the next progress update.
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    if (activity.indicator != null && activity.timeCurrent != null) {
                        activity.indicator.stop();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }                   
                    break;
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    if (activity.indicator != null) {
                        // Only the paused state starts the indicator; the other states stop it
                        // when the time view also exists.
                        activity.indicator.start();
                    }                    

                    break;
                }

                // Refresh adapter to update indicator highlight   
                BaseAdapter adapter = (BaseAdapter) activity
                        .getListAdapter();
                if (adapter != null) {
                    // Redraws the rows so the current-track highlight follows the new state.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("quadafen.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are dropped while the seek bar reference is null, as it is after
                // onStop until updateSeekBar finds it again.
                if (activity.seekBar != null) {
                    int currentPos = intent.getIntExtra(
                            "quadafen.music.classic.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(currentPos);
                    activity.setCurrentTime(TimeFormatter.format(currentPos));
                }
            }
            else if ("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String descr = intent.getStringExtra("quadafen.music.classic.extra.NOW_PLAYING_TEXT");
                if (descr == null || descr.length() == 0) {
                    // A missing or empty text shows the no_track string instead.
                    descr = activity.getString(R.string.no_track);
                }
                else { // check status
                    // Example: the text "Track 2" arrives while the service is Stopped and the
                    // title shows something other than no_track; the title is then blanked instead
                    // of showing that text.
                    if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
                        if (activity.statusText != null) {
                            if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                                descr = "";
                            }
                        }
                    }
                }
                activity.setTrackTitle(descr);
            }
            else if ("quadafen.music.classic.broadcast.ERROR".equals(action)) {
                String descr = intent
                        .getStringExtra("quadafen.music.classic.extra.ERROR_MESSAGE");
                // An error without a message leaves the title as it is.
                if (descr != null) {
                    activity.setTrackTitle(descr);
                }
            }
        }
    }
	
}
