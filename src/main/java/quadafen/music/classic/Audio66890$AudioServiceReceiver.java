/*
 * Mirrors the audio service's broadcasts onto the player controls of the audio list activity it is
 * built with. Each broadcast is dispatched on its action string. State changes drive the
 * play/pause buttons, the spinner handler, the seek bar and the elapsed time label; position
 * updates move the seek bar, and text updates set the track title. Every update is skipped unless
 * the activity's playlist is the one the service is playing, so broadcasts about another playlist
 * leave this screen alone. The activity registers it in onStart and unregisters it in onStop.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio66890$AudioServiceReceiver extends BroadcastReceiver {
	final Audio66890 activity;
	
	/**
	 * Constructor
	 * @param activity The audio player activity
	 */
	public Audio66890$AudioServiceReceiver(final Audio66890 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

    	final Audio66890 activity = this.activity;
		// False when the service is unbound, when there is no playlist, or when the service holds
		// a different playlist; nothing below runs then.
		final boolean inPlayerTab = activity.isServicePlayingPlaylist();
		if (inPlayerTab) {
			if ("quadafen.music.classic.broadcast.STATE_CHANGED".equals(action)) {
				String enumName = intent.getStringExtra("quadafen.music.classic.extra.STATE");
				int _playerType = intent.getIntExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlayerState constant.
				PlayerState state = PlayerState.valueOf(enumName);

				switch (state) {

					// A track is starting: the title comes from the service, pause is shown and
					// the elapsed time resets to 0:00.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						if (activity.loadingSpinner != null && activity.currentTimeView != null) {
							activity.loadingSpinner.stop();
				        	activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.progressBar != null) {
							activity.progressBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
					break;
						
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					if (activity.loadingSpinner != null && activity.currentTimeView != null) {
						activity.loadingSpinner.stop();
	                	activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					break;

				// Paused starts the spinner handler; Preparing, Playing and Stopped stop it.
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.loadingSpinner != null) {
						activity.loadingSpinner.start();
					}

					break;
				
				case Stopped:
					// onStop nulls progressBar, so it is looked up again here before it is reset.
					if (activity.progressBar == null) {
						activity.progressBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}
					if (activity.progressBar != null) {
						activity.progressBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");

						activity.updatePlayPauseButtons(false);
						if (activity.loadingSpinner != null && activity.currentTimeView != null) {
							activity.loadingSpinner.stop();
		                	activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked only when it isn't already the no-track text.
						if (activity.statusText != null) {
							if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
								activity.setTrackTitle("");
							}
						}
					break;
				}
				// Redraws the list rows for the new player state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
			} else if ("quadafen.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.progressBar != null) {
					// Uses the same units as the seek bar maximum, which updateSeekBar takes from
					// the service's duration; a missing extra counts as 0.
					final int position = intent.getIntExtra("quadafen.music.classic.extra.SEEK_POSITION", 0);
	        		activity.progressBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				} else {
				}
			} else if ("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				final String newNowPlayingText = intent.getStringExtra("quadafen.music.classic.extra.NOW_PLAYING_TEXT");
				String displayText = newNowPlayingText;
				// Non-empty text is shown, unless the service is stopped and the current title
				// differs from the no-track text, in which case the title is blanked. Missing or
				// empty text shows the no-track string. Example: text "Song", state Stopped,
				// statusText "Old" gives an empty title.
				if (displayText != null && displayText.length() != 0) {
					if (activity.audioService != null) {
						if (activity.audioService.getState() == PlayerState.Stopped) {
							if (activity.statusText != null) {
								if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
									displayText = "";
								}
							}
						}
					}
				} else {
					displayText = activity.getString(R.string.no_track);
				}
				activity.setTrackTitle(displayText);
			} else if ("quadafen.music.classic.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("quadafen.music.classic.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("quadafen.music.classic.extra.ERROR_MESSAGE");
	    		if (errorMessage != null) {
		    		activity.setTrackTitle(errorMessage);
	    		}
	    	} else {
	    		
	    	}
		}
	}
}
