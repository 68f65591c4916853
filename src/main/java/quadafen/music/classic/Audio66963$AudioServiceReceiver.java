/*
 * Turns audio service broadcasts into updates of the owning activity's playback controls, but only
 * while the service holds the activity's playlist. STATE_CHANGED sets play/pause visibility, time
 * blinking, seek position and title from the player state, then redraws the list. POSITION_CHANGED
 * moves the seek bar and the current-time label. NOW_PLAYING_TEXT_CHANGED and ERROR set the title
 * text. The activity creates and registers it in onStart and unregisters it in onStop, so it runs
 * only while the activity is started.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio66963$AudioServiceReceiver extends BroadcastReceiver {
	
	final Audio66963 activity;

	public Audio66963$AudioServiceReceiver(Audio66963 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// Broadcasts from a service that is busy with another playlist are dropped entirely, so
		// these controls never show another playlist's playback.
		if (activity.isPlayingThisPlaylist()) {
			if ("quadafen.music.classic.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("quadafen.music.classic.extra.STATE");
				int playerType = intent.getIntExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
				// PlayerState.valueOf throws when the STATE extra is missing or is not an exact
				// enum name, so senders must put a PlayerState name there.
				switch (PlayerState.valueOf(state)) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
	    			// A preparing track already counts as playing, so the pause button shows (when
	    			// this playlist is the service's) and the time label stops blinking.
	    			activity.updatePlayPauseButtons(true);
	    			activity.stopTimeBlinking();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress( 0 );
					}
	    			activity.setCurrentTime("0:00");
					break;
				case Stopped:
					activity.resetProgress();
	    			activity.updatePlayPauseButtons(false);
	    			activity.stopTimeBlinking();
		    		// On stop the title is blanked, unless it already shows the no-track text,
		    		// which is kept as the visible placeholder.
		    		if (activity.statusText != null &&
		    			!activity.statusText.equals(activity.getString(R.string.no_track))) {
					    activity.setTrackTitle("");
		    		}
					break;
				case Playing:
					// Update status and time display. 
					activity.refreshPlaybackUi();

					// Change playing/paused icon.
	    			activity.updatePlayPauseButtons(true);
	    			// This ends the blinking that Paused started and leaves the time label visible
	    			// again.
	    			activity.stopTimeBlinking();
					break;
				// Paused shows the play button and starts blinking the current time; the next
				// Playing, Preparing or Stopped state stops the blinking.
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlinking();
					break;
				default:
					break;
				}
				
				// Refresh list items so that play button is displayed for current item.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) { 
					adapter.notifyDataSetChanged();
				}
			} else if ("quadafen.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The position uses the same scale as the seek bar's max, which
					// refreshPlaybackUi takes from the service's duration; a missing extra reads
					// as 0.
					int pos = intent.getIntExtra("quadafen.music.classic.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(pos);
					activity.setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("quadafen.music.classic.extra.NOW_PLAYING_TEXT");
				// An absent or empty text falls back to the no-track string.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else {
					// While the service is stopped, a real text becomes an empty title unless the
					// title currently shows no-track. For example, after a stop has blanked the
					// title a new text stays blank, but a no-track title is replaced by the new
					// text.
					if (activity.audioService != null && 
							activity.audioService.getState() == PlayerState.Stopped) {
						if (activity.statusText != null &&
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				activity.setTrackTitle(text);
			} else if ("quadafen.music.classic.broadcast.TRACK_CHANGED".equals(action)) {
				// Ignore action.
			} else if ("quadafen.music.classic.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("quadafen.music.classic.extra.ERROR_MESSAGE");
				// A null message leaves the current title unchanged.
				if (message != null) { 
					activity.setTrackTitle(message);
				}
			}
		}			
	}
	
}
