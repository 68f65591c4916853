/*
 * Binds the player screen to the playback service and synchronises the two once connected. It
 * stores the service, refreshes the seek bar, starts the progress ticker when paused, reconciles
 * playlists and updates the shuffle and repeat indicators. Disconnect only clears the bound flag
 * and leaves the service reference in place.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
    final Audio66822 player;

    PlayerServiceConnection(Audio66822 player) {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        player.audioService = (AudioService) ((ServiceBinder) service).getService();
        player.serviceBound = true;
        player.refreshSeekBar();
        
        if (player.audioService.getState() == PlayerState.Paused) {
            player.progressTicker.start();
        }
        
        // audioService was just assigned, so in practice this guard filters out only a missing
        // playlist.
        if (player.playlist != null && player.audioService != null) {
            Playlist newPlaylist = player.audioService.getPlaylist();
            
            // An empty or missing service playlist is replaced by the screen's own. A matching one
            // replaces both the screen's copy and the adapter's, so both sides hold the service's
            // instance. Any other playlist is left alone.
            if (newPlaylist == null || newPlaylist.size() == 0) {
                player.audioService.setPlaylist(player.playlist);
                player.audioService.saveState();
                player.audioService.setAutoResume(Audio66822.sFirstRun);
            } else if (player.playlist.isSamePlaylist(newPlaylist)) {
                player.playlist = newPlaylist;
                player.audioService.saveState();
                player.audioService.setAutoResume(Audio66822.sFirstRun);
                player.refreshCache();
                
                PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(newPlaylist);
                }
            }
            
            player.refreshCache();
            
            if (player.needsInitialSync) {
                player.refreshList(player.getListView());
            }
        }
        
        player.updateShuffleIndicator(player.getPlaylistMode());
        player.updateRepeatIndicator(player.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        player.serviceBound = false;
    }
}
