package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Once bound, adopts the service's playlist when it has the same source, or hands ours over when
 * the service has none.
 */
final class PlayerServiceConnection implements ServiceConnection {
    final Audio66822 player;

    PlayerServiceConnection(Audio66822 player) {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        player.audioService = (AudioService) ((ServiceBinder) service).getService();
        player.serviceBound = true;
        // The seek bar is refreshed right after binding so it reflects the service position.
        player.refreshSeekBar();
        
        Audio66822.syncPlaylistState();
        if (player.audioService.getState() == PlayerState.Paused) {
            Audio66822.handlePausedState(player);
        }
        
        if (player.playlist != null && player.audioService != null) {
            Playlist newPlaylist = player.audioService.getPlaylist();
            
            // An empty or missing service playlist is replaced by this screen's playlist.
            if (newPlaylist == null || newPlaylist.size() == 0) {
                player.audioService.setPlaylist(player.playlist);
                player.audioService.notifyPlaylistChanged();
                player.audioService.setPlaybackCallback(Audio66822.getPlaybackCallback());
            } else if (player.playlist.hasSameSource(newPlaylist)) {
                // With the same source, the service's playlist object replaces ours so both share
                // one list and the adapter is repointed.
                player.playlist = newPlaylist;
                player.audioService.notifyPlaylistChanged();
                player.audioService.setPlaybackCallback(Audio66822.getPlaybackCallback());
                Audio66822.getPlaybackCallback();
                
                PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(newPlaylist);
                }
            }
            
            Audio66822.getPlaybackCallback();
            
            // Saved play state and list position are restored only when an initial sync is
            // pending.
            if (player.needsInitialSync) {
                Audio66822.restorePlayState(player);
                Audio66822.restoreListPosition(player);
            }
        }
        
        Audio66822.finishServiceConnect(player);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; the service reference is kept.
        player.serviceBound = false;
    }
}
