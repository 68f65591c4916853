/*
 * Turns playback broadcasts from the audio service into updates of the activity's controls, but
 * only while the activity's playlist is the one the service holds. The activity creates it with
 * itself in onStart, registers it, and unregisters it in onStop. A state change switches the
 * play/pause buttons, the blinking time display, the seek bar and the title, then redraws the list
 * and starts a new CacheSyncTask4. Position, now-playing text and error broadcasts each update a
 * single control.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio66956$AudioServiceReceiver extends BroadcastReceiver {

    final Audio66956 activity;

    public Audio66956$AudioServiceReceiver(final Audio66956 activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		// Broadcasts that arrive while the service holds another playlist are dropped whole, so
		// controls showing a different playlist keep their state.
		final boolean playingPlaylist = activity.isPlayingPlaylist();
		if (playingPlaylist) {
	        if ("quadafen.music.classic.broadcast.STATE_CHANGED".equals(action)) {
	        	final String playerState = intent.getStringExtra("quadafen.music.classic.extra.STATE");
	        	intent.getIntExtra("quadafen.music.classic.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException when the extra names no
				// PlayerState, and NullPointerException when the extra is missing.
				final PlayerState state = PlayerState.valueOf(playerState);
				switch(state) {
					case Preparing: {
						if (activity.audioService != null) {
	                		activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}

						activity.updatePlayPauseButtons(true);
                    	activity.stopTimeBlinking();
                    	if (activity.seekBar != null) {
                    		activity.seekBar.setProgress(0);
                    	}
                    	activity.setCurrentTimeText("0:00");

						break;
					}
					case Stopped: {
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopTimeBlinking();

            			// The title is cleared only when it shows something other than the
            			// no-track text, so that placeholder stays visible after a stop.
            			if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}

						break;
					}
					case Playing: {
					   	activity.refreshPlaybackUi();
					   	activity.updatePlayPauseButtons(true);
						activity.stopTimeBlinking();
						break;
					}
					case Paused: {
						activity.updatePlayPauseButtons(false);
					   	activity.startTimeBlinking();
						break;
					}
					default:
						break;
				}

				final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }

	            // Each state change starts a fresh task and overwrites the activity's reference;
	            // onStop cancels whichever task is stored there at that point.
	            activity.loadTask = new CacheSyncTask4(activity);
	            activity.loadTask.execute();
	        }
	        else if ("quadafen.music.classic.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (activity.seekBar != null) {
					// One position value, with a default of 0, drives both the seek bar progress
					// and the TimeFormatter current-time label.
					final int position = intent.getIntExtra("quadafen.music.classic.extra.SEEK_POSITION", 0);
	        		activity.seekBar.setProgress(position);
	        		activity.setCurrentTimeText(TimeFormatter.format(position));
	        	}
	        }
	        else if ("quadafen.music.classic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String newMessage = intent.getStringExtra("quadafen.music.classic.extra.NOW_PLAYING_TEXT");

			    // A missing or empty text falls back to the no-track string. Otherwise, if the
			    // service is stopped and the title shows something other than that string, the
			    // title is blanked instead of taking the new text.
			    if (newMessage == null || newMessage.length() == 0) {
			    	newMessage = activity.getString(R.string.no_track);
			    } else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
			    		&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
					newMessage = "";
				}

		        activity.setTrackTitle(newMessage);
	        }
            else if ("quadafen.music.classic.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("quadafen.music.classic.extra.ERROR_MESSAGE");
            	if (message != null) {
                    activity.setTrackTitle(message);
            	}
            }
        }
    }
}
