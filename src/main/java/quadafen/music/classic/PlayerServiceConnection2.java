package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and settles which playlist wins: a non-empty service
 * playlist that differs replaces the activity's, otherwise the activity's list is pushed to the
 * service.
 */
final class PlayerServiceConnection2 implements ServiceConnection {
    final PlayerActivity2 audio;

    PlayerServiceConnection2(final PlayerActivity2 activity) {
        audio = activity;
    }

    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        Playlist serviceList;

        // Save a reference to the audio service
        audio.audioService = (AudioService)((ServiceBinder)binder).getService();

        // Set a flag that we are bound to the service
        audio.serviceBound = true;

        // Refresh the seek bar
        audio.refreshSeekBar();

        // Show player state on screen, if we can determine it
        PlayerActivity2.refreshPlayerViews();
        // Called before the playlist sync, so the paused state is shown even when the activity has
        // no playlist.
        if(audio.audioService.getPlayerState() == PlayerState.Paused) {
            audio.showPausedState();
        }

        // The service was just assigned above, so the second check only matters if getService
        // returned null.
        if (audio.playlist != null && audio.audioService != null) {

            // Try to get the playlist from the service
            serviceList = audio.audioService.getPlaylist();
            // An empty service playlist counts as having none, so the client list is loaded
            // instead.
            if (serviceList != null && serviceList.size() != 0) {

                // Check if playlist has changed
                if (audio.playlist.hasChanged(serviceList)) {

                    // Update playlist reference to new one and load in playback service
                    audio.playlist = serviceList;
                    // The service already holds serviceList here; it is only re-prepared and given
                    // the mode.
                    audio.audioService.preparePlaylist();
                    audio.audioService.setPlaylistMode(PlayerActivity2.currentPlaylistMode());
                    PlayerActivity2.currentPlaylistMode();

                    // Add new list to existing adapter
                    PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }

                }

            }
            else {

                // Load new playlist from client to service
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.preparePlaylist();
                audio.audioService.setPlaylistMode(PlayerActivity2.currentPlaylistMode());

            }

            PlayerActivity2.currentPlaylistMode();

            // Update the list position and state if necessary
            if(audio.needsInitialSync) {
                audio.restoreListPosition();
                audio.restorePlaybackState();
            }

        }

        audio.updateControls();
    }

    /**
     * Only the flag is cleared; audioService keeps its old reference.
     */
    public void onServiceDisconnected(final ComponentName name) {
        audio.serviceBound = false;
    }
}
