package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles playlist manager results. A loaded or expanded list replaces the activity's list, takes
 * the saved modes, and goes to the service if it was playing the old one.
 */
public class Audio66936$PlaylistManagerReceiver extends BroadcastReceiver {

    //Sets up a broadcast receiver routine to handle intents

    final Audio66936 activity;

    public Audio66936$PlaylistManagerReceiver(Audio66936 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Update UI based on broadcasted state of service
        String action = intent.getAction();

        if ("quadafen.music.classic.Audio66936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Play the new playlist if the service was playing the previous one
            boolean shouldPlay = (activity.audioService != null) &&
                    ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
            Playlist playlist = Audio66936_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);

                // Hand the loaded playlist to the audio service
                activity.syncServicePlaylist(activity.playlist);

                // Update playlist
                activity.refreshList(activity.getListView());

                // Update indicators for shuffle and repeat mode
                activity.updateModeIndicators();
                activity.refreshCacheState();

                // Saves right away so the manager's saved status is current.
                activity.savePlaylist();

                // If we were playing the previous playlist, play immediately
                if (shouldPlay) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.saveState();
                }

                activity.updateSeekBar();
                if ((activity.audioService != null) && (activity.isPlayingPlaylist())
                        && (activity.audioService.getState() == PlayerState.Paused)) {
                    activity.startTimeBlink();
                }

            }

        } else if ("quadafen.music.classic.Audio66936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            // Expand the playlist for the first time
            activity.expandPlaylist();

        } else if ("quadafen.music.classic.Audio66936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Play the expanded playlist if the service was playing the previous one
            boolean shouldPlay =  ((activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))
            );
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
            Playlist playlist = Audio66936_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);

                // Hand the expanded playlist to the audio service
                activity.syncServicePlaylist(activity.playlist);

                // Update the visible list
                activity.refreshList(activity.getListView());

                activity.updateModeIndicators();
                activity.refreshCacheState();

                // If we were playing the previous playlist, play immediately
                if (shouldPlay) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.saveState();
                }

            }

            // Cancel progress indicator
            activity.hideProgressIndicator();

        } else if ("quadafen.music.classic.Audio66936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do when the playlist was saved
        } else if ("quadafen.music.classic.Audio66936.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusValue = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.STATUS");
            if (statusValue != null) {
                // valueOf throws on an unknown status; only ERROR_EXPANDING hides the spinner.
                PlaylistStatus status =  PlaylistStatus.valueOf(statusValue);
                switch (status)
                {

                    case ERROR_EXPANDING:
                        activity.hideProgressIndicator();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
