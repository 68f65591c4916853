/*
 * Turns player-service broadcasts into screen updates on the owning list activity. A state change
 * flips the play and pause buttons, resets or refreshes the seek bar and time label, and redraws
 * the list. A position broadcast moves the seek bar, and text or error broadcasts replace the
 * track title. Every broadcast is dropped unless the activity's playlist is the one the service
 * holds. The receiver reads and writes the activity's package-visible fields directly.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio66822$AudioServiceReceiver extends BroadcastReceiver {
	final Audio66822 audio;

	public Audio66822$AudioServiceReceiver(Audio66822 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// isPlayingThisPlaylist is false while the activity has no service or no playlist, so
		// broadcasts that arrive before either is set are ignored.
		if (audio.isPlayingThisPlaylist()) {
			if ("quadafen.music.classic.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("quadafen.music.classic.extra.STATE");
				intent.getIntExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
				// The state extra must hold the name of a PlayerState constant; valueOf throws for
				// any other name and for a missing extra.
				PlayerState playerState = PlayerState.valueOf(state);
				switch (playerState) {
				case Preparing:
					if (audio.audioService != null)
						audio.setTrackTitle(audio.audioService.getNowPlayingText());
					audio.updatePlayPauseButtons(true);
					// This stops the ticker that the Paused branch starts and leaves the time
					// label visible.
					if (audio.progressTicker != null && audio.timeCurrentView != null) {
						audio.progressTicker.stop();
						audio.timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (audio.seekBar != null) {
						audio.seekBar.setProgress(0);
					}
					audio.setCurrentTime("0:00");
					break;
				case Playing:
					audio.refreshSeekBar();
					audio.updatePlayPauseButtons(true);
					if (audio.progressTicker != null && audio.timeCurrentView != null) {
						audio.progressTicker.stop();
						audio.timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					audio.updatePlayPauseButtons(false);
					if (audio.progressTicker != null)
						audio.progressTicker.start();
					break;
				case Stopped:
					// onStop clears the cached seek bar, so it is looked up again before being
					// reset to zero.
					if (audio.seekBar == null)
						audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
					if (audio.seekBar != null)
						audio.seekBar.setProgress(0);
					audio.setCurrentTime("0:00");
					audio.updatePlayPauseButtons(false);
					if (audio.progressTicker != null && audio.timeCurrentView != null) {
						audio.progressTicker.stop();
						audio.timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is blanked only when it is not the no-track text, so that message
					// stays on screen after a stop.
					if (audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track)))
						audio.setTrackTitle("");
					break;
				}
				BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("quadafen.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
				if (audio.seekBar != null) {
					// The same value serves as seek-bar progress and, once formatted, as the
					// elapsed time. It must therefore share units with the duration that
					// refreshSeekBar sets as the bar's maximum.
					int seekPosition = intent.getIntExtra("quadafen.music.classic.extra.SEEK_POSITION", 0);
					audio.seekBar.setProgress(seekPosition);
					String s = TimeFormatter.format(seekPosition);
					audio.setCurrentTime(s);
				}
			} else if ("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String value = null;
				value = intent.getStringExtra("quadafen.music.classic.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string. Otherwise, while the
				// service is stopped and the title shows something other than that string, the
				// title is blanked instead of showing the new text.
				if (value == null || value.length() == 0)
					value = audio.getString(R.string.no_track);
				else if (audio.audioService != null && audio.audioService.getState() == PlayerState.Stopped)
					if (audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track)))
						value = "";
				audio.setTrackTitle(value);
			} else if ("quadafen.music.classic.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("quadafen.music.classic.broadcast.ERROR".equals(action)) {
				String error = null;
				error = intent.getStringExtra("quadafen.music.classic.extra.ERROR_MESSAGE");
				if (error != null)
					audio.setTrackTitle(error);
			}
		}
	}
}
