/*
 * Connects an activity to the AudioService and reconciles their playlists. On connect it stores
 * the service, sets serviceBound, refreshes controls and handles a paused player. It then gives
 * the service the activity's playlist if the service has none, or adopts the service's playlist
 * object when both are the same playlist. A pending resync then runs and the list position is
 * restored. Disconnect only clears serviceBound.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection4 implements ServiceConnection {
    final Audio66850 activity;

    PlayerServiceConnection4(Audio66850 audio) {
        this.activity = audio;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        this.activity.serviceBound = true;
        this.activity.updatePlaybackControls();
        Audio66850.refreshPlaybackState();
        // The paused case is handled right after binding, before any playlist work.
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            Audio66850.handlePausedState(this.activity);
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // An empty or missing service playlist is replaced by the activity's own.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.syncPlaylist();
                this.activity.audioService.setPlayMode(Audio66850.getPlayMode());
            } else if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.syncPlaylist();
                this.activity.audioService.setPlayMode(Audio66850.getPlayMode());
                Audio66850.getPlayMode();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            Audio66850.getPlayMode();
            // Resync and restore run only when playlistSyncPending was set, and only when the
            // activity has a playlist.
            if (this.activity.playlistSyncPending) {
                Audio66850.resyncPlaylist(this.activity);
                Audio66850.restoreListPosition(this.activity);
            }
        }
        Audio66850.updateControls(this.activity);
    }

    /**
     * Only the flag changes; audioService keeps its last reference, so null checks on it still
     * pass after disconnect.
     */
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.serviceBound = false;
    }
}
