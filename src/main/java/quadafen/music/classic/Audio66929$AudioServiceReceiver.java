/*
 * Turns playback service broadcasts into updates of the activity's controls: the play and pause
 * buttons, the seek bar, the elapsed time (which blinks while paused) and the track title. The
 * activity registers this receiver in onStart and unregisters it in onStop. Every broadcast is
 * ignored unless the service holds the activity's playlist.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio66929$AudioServiceReceiver extends BroadcastReceiver {

	final Audio66929 audio;

	public Audio66929$AudioServiceReceiver(Audio66929 audio) {
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Only react while the service plays this activity's playlist.
		if (!audio.isServicePlayingPlaylist()) {
			return;
		}

		if ("quadafen.music.classic.broadcast.STATE_CHANGED".equals(action)) {
			String audioState = intent.getStringExtra("quadafen.music.classic.extra.STATE");
			intent.getIntExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
			// Enum.valueOf throws if the state extra is missing or names no PlayerState constant.
			PlayerState state = PlayerState.valueOf(audioState);

			switch (state) {
			// A new track is starting: show its title and the pause button, stop the blinking, and
			// zero the seek bar and the time.
			case Preparing:
				if (audio.audioService != null) {
					audio.setTrackTitle(audio.audioService.getNowPlayingText());
				}

				audio.updatePlayPauseButtons(true);
				Audio66929.stopTimeBlinking(audio);

				if (audio.seekBar != null) {
					audio.seekBar.setProgress(0);
				}

				audio.setCurrentTimeText("0:00");
				break;
			case Playing:
				audio.updateProgress();
				audio.updatePlayPauseButtons(true);
				Audio66929.stopTimeBlinking(audio);
				break;
			case Paused:
				audio.updatePlayPauseButtons(false);
				Audio66929.startTimeBlinking(audio);
				break;
			case Stopped:
				Audio66929.resetProgress(audio);
				audio.updatePlayPauseButtons(false);
				Audio66929.stopTimeBlinking(audio);

				// The title is cleared unless it already shows the no-track text, which then stays
				// visible.
				if (audio.statusText != null 
						&& !audio.statusText.equals(audio.getString(R.string.no_track))) {
					audio.setTrackTitle("");
				}
				break;
			default:
				// Do nothing.
			}

			// The rows are redrawn after every state change, including states the switch does not
			// handle.
			BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		} else if ("quadafen.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
			if (audio.seekBar != null) {
				int position = intent.getIntExtra("quadafen.music.classic.extra.SEEK_POSITION", 0);
				audio.seekBar.setProgress(position);
				audio.setCurrentTimeText(TimeFormatter.format(position));
			}
		} else if ("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String nowPlayingText = intent.getStringExtra("quadafen.music.classic.extra.NOW_PLAYING_TEXT");

			// Empty or missing text becomes the no-track string. While the service is stopped and
			// a real title is showing, the title is cleared instead, as in the Stopped case.
			if (nowPlayingText == null || nowPlayingText.length() == 0) {
				nowPlayingText = audio.getString(R.string.no_track);
			} else if (audio.audioService != null 
					&& audio.audioService.getState() == PlayerState.Stopped 
					&& audio.statusText != null 
					&& !audio.statusText.equals(audio.getString(R.string.no_track))) {
				nowPlayingText = "";
			}

			audio.setTrackTitle(nowPlayingText);
		} else if ("quadafen.music.classic.broadcast.TRACK_CHANGED".equals(action)) {
			// Nothing to update.
		} else if ("quadafen.music.classic.broadcast.ERROR".equals(action)) {
			String message = intent.getStringExtra("quadafen.music.classic.extra.ERROR_MESSAGE");

			// A missing message keeps the current title.
			if (message != null) {
				audio.setTrackTitle(message);	
			}
		}
	}
}
