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
    final Audio66846 audio;

    PlayerServiceConnection2(final Audio66846 activity) {
        audio = activity;
    }

    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        Playlist serviceList;

        // Save a reference to the audio service
        audio.audioService = (AudioService)((ServiceBinder)binder).getService();

        // Set a flag that we are bound to the service
        audio.serviceBound = true;

        // Refresh the seek bar
        audio.updateSeekBar();

        // Show player state on screen, if we can determine it
        // Called before the playlist sync, so the paused state is shown even when the activity has
        // no playlist.
        if(audio.audioService.getState() == PlayerState.Paused) {
            audio.indicator.start();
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
                if (audio.playlist.isSamePlaylist(serviceList)) {

                    // Update playlist reference to new one and load in playback service
                    audio.playlist = serviceList;
                    // The service already holds serviceList here; it is only re-prepared and given
                    // the mode.
                    audio.audioService.saveState();
                    audio.audioService.setAutoResume(Audio66846.verbose);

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
                audio.audioService.saveState();
                audio.audioService.setAutoResume(Audio66846.verbose);

            }


            // Update the list position and state if necessary
            if(audio.syncPending) {
                audio.refreshList(audio.getListView());
            }

        }

        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * Only the flag is cleared; audioService keeps its old reference.
     */
    public void onServiceDisconnected(final ComponentName name) {
        audio.serviceBound = false;
    }
}
