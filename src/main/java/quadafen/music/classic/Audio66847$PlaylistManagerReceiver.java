package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives the results of loading, expanding and saving the playlist.
public class Audio66847$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Holds the activity strongly; it is safe only because onStop unregisters it.
     */
    final Audio66847 activity;

    public Audio66847$PlaylistManagerReceiver(Audio66847 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Handle what we're interested in here.
        String action = intent.getAction();
        if ("quadafen.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Update the service playlist.
            boolean updateService = false;
            // Decided before the playlist is replaced: the service is updated only if it had none
            // or held this same playlist.
            if ((activity.audioService != null) &&
                    ((activity.audioService.getPlaylist() == null) ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                updateService = true;
            }
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();

            // Get the loaded playlist.
            Playlist newPlaylist = Audio66847_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                // Set up to do playback.
                activity.playlist = newPlaylist;
                // The saved modes are applied again because getRepeatMode and getShuffleMode read
                // the preferences, which override whatever the loaded file holds.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);
                activity.applyPlaylist(activity.playlist);
                activity.refreshList(activity.getListView());

                // Show indicators.
                activity.updateIndicators();
                activity.refreshCacheState();

                // Store the updated list as a file so it can be reloaded if necessary.
                activity.savePlaylist();

                // Send the playlist to the audio service.
                if (updateService) {
                    this.activity.audioService.setPlaylist(
                            activity.playlist);
                    this.activity.audioService.saveState();
                }

                // Update current status.
                activity.updateSeekBar();
                if (activity.audioService != null && activity.isPlayingThisPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    activity.startTimeBlinking();
                }
            }
        }
        // Playlist unavailable.
        else if ("quadafen.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Build a new expanded playlist.
            activity.expandPlaylist();
        }
        // Playlist expanded.
        else if ("quadafen.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Update the service playlist.
            boolean updateService = false;
            if ((activity.audioService != null) &&
                    ((activity.audioService.getPlaylist() == null) ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                updateService = true;
            }
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();

            // Get the loaded playlist.
            Playlist newPlaylist = Audio66847_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                // Set up to do playback.
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);
                activity.applyPlaylist(activity.playlist);
                activity.refreshList(activity.getListView());

                // Show indicators.
                activity.updateIndicators();
                activity.refreshCacheState();

                // Send the playlist to the audio service.
                if (updateService) {
                    this.activity.audioService.setPlaylist(
                            activity.playlist);
                    this.activity.audioService.saveState();
                }
            }

            // The expansion is finished.
            activity.hideProgress();
        }
        // Playlist saved.
        else if ("quadafen.music.classic.Audio66847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do.
        }
        // Error.
        else if ("quadafen.music.classic.Audio66847.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusExtra =
                    intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.STATUS");
            if (statusExtra != null) {
                // valueOf throws when the status name is unknown.
                PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                switch (status) {
                    case ERROR_EXPANDING:
                        // The expansion is finished.
                        activity.hideProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
