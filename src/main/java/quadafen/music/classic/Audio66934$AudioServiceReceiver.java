/*
 * Mirrors audio service broadcasts into the owning activity's controls, but only while the service
 * is working on the activity's own playlist, as judged by isPlaylistPlaying. Broadcasts about any
 * other playlist are dropped without effect. A state change updates the play and pause buttons,
 * the seek bar, the title and the blinking time, then redraws the list rows. Position, now-playing
 * text and error broadcasts each update a single view.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio66934$AudioServiceReceiver
	extends BroadcastReceiver {

	final Audio66934 activity;

	public Audio66934$AudioServiceReceiver(Audio66934 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlaylistPlaying()) {
			if ("quadafen.music.classic.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra(
						"quadafen.music.classic.extra.STATE");
				int playerType = intent.getIntExtra(
						"quadafen.music.classic.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlayerState constant; a missing
				// extra or an unknown name makes valueOf throw.
				switch (PlayerState.valueOf(stateText)) {
					case Preparing: {
						// The title is taken from the service only when it is bound; the controls
						// are reset to zero either way, because a track being prepared has no
						// position yet.
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopBlinking();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopBlinking();
						// A stopped player blanks the title, unless the title already shows the
						// no-track text, which is left in place.
						if (activity.statusText != null && !activity.statusText.equals(
								activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					}
					case Playing: {
						activity.refreshSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.stopBlinking();
						break;
					}
					case Paused: {
						activity.updatePlayPauseButtons(false);
						// Only Paused starts the time blinking; each other handled state stops it.
						activity.startBlinking();
						break;
					}
					default: {
						break;
					}
				}
				// The list is redrawn after every state change so the row markers follow the new
				// player state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("quadafen.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing SEEK_POSITION extra falls back to 0, which moves the bar to the
					// start.
					int pos = intent.getIntExtra(
						"quadafen.music.classic.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(pos);
					activity.setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("quadafen.music.classic.extra.NOW_PLAYING_TEXT");
				// Empty or missing text is replaced by the no-track message. Non-empty text is
				// blanked while the service is stopped, unless the title already shows the
				// no-track message.
				if (message == null || message.length() == 0) {
					message = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null &&
						activity.audioService.getState() == PlayerState.Stopped &&
						activity.statusText != null && !activity.statusText.equals(
								activity.getString(R.string.no_track))) {
					message = "";
				}
				activity.setTrackTitle(message);
			}
			else if ("quadafen.music.classic.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update for a track change.
			}
			else if ("quadafen.music.classic.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("quadafen.music.classic.extra.ERROR_MESSAGE");
				// An error broadcast without a message leaves the title as it is.
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}

}
