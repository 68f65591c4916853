/*
 * Connects the activity to the playback service and reconciles their playlists. On connect it
 * stores the service, marks it bound and updates the seek bar. When the service holds the same
 * playlist, the activity adopts the service's copy; when the service has none or an empty one, it
 * is given the activity's playlist. A different non-empty playlist in the service is left
 * untouched. Cache states are refreshed, and shuffle and repeat indicators are updated last.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the playback service.
 */
final class PlaybackServiceConnection implements ServiceConnection {

    final Audio66890 activity;

    PlaybackServiceConnection(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.loadingSpinner.start();
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            if (playlist != null && playlist.size() != 0) {
                if (activity.playlist.isSamePlaylist(playlist)) {
                    // Assigning the service's object makes the activity and adapter share that
                    // playlist instance.
                    activity.playlist = playlist;
                    activity.audioService.saveState();
                    activity.audioService.setAutoResume(Audio66890.firstRun);
                    activity.refreshCacheStates();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
            } else {
                // An empty or absent service playlist is replaced by the activity's, then state is
                // saved and auto-resume follows firstRun.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.saveState();
                activity.audioService.setAutoResume(Audio66890.firstRun);
            }
            activity.refreshCacheStates();
            // Only when needsInitialSeek is set is the track list refreshed with the current list
            // view.
            if (activity.needsInitialSeek) {
                activity.refreshTrackList(activity.getListView());
            }
        }
        activity.updateShuffleIndicator(activity.getShuffleMode()); activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Only the flag changes; audioService keeps its reference.
        activity.serviceBound = false;
    }
}
