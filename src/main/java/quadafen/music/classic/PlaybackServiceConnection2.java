/*
 * Wires the player to the playback service once it is bound. The service is stored, controls are
 * refreshed and progress updates start for a paused player. The playlists are then reconciled: an
 * empty service adopts the player's playlist, a service already holding the same playlist hands
 * its own instance to the player and adapter, and a different playlist is left untouched. Every
 * path that gets past the state check finishes with Audio66957.onServiceReady.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection2 implements ServiceConnection {
    final Audio66957 player;

    PlaybackServiceConnection2(Audio66957 audio) {
        player = audio;
    }

    public final void onServiceConnected(ComponentName componentname,
        IBinder ibinder) {
        player.audioService = (AudioService) ((ServiceBinder) ibinder)
            .getService();
        player.bound = true;
        // updateControls runs before any playlist work, so the controls reflect the service's
        // state straight after binding.
        player.updateControls();
        if(player.audioService
                .getState() == PlayerState.Paused) {
            // Only the Paused state starts progressHandler here; no other state starts it in this
            // method.
            player.progressHandler.start();
        }
        if(player.playlist == null || player.audioService == null) {
            // If the player has no playlist, reconciliation is skipped but the ready callback
            // still runs.
            Audio66957.onServiceReady(player);
            return;
        }
        Playlist playlist = player.audioService.getPlaylist();
        // An empty service takes over this playlist, with auto-resume on.
        if(playlist == null || playlist.size() == 0) {
            player.audioService.setPlaylist(player.playlist);
            // State is saved right after the service takes the player's playlist, and auto-resume
            // follows the static Audio66957.enabled setting.
            player.audioService.saveState();
            AudioService audioservice = player.audioService;
            audioservice.setAutoResume(Audio66957.enabled);
        } else if(player.playlist
                .isSamePlaylist(playlist)) {
            // The player switches to the service's instance, so the player, the adapter and the
            // service then hold the same Playlist object.
            player.playlist = playlist;
            player.audioService.saveState();
            AudioService audioservice = player.audioService;
            audioservice.setAutoResume(Audio66957.enabled);
            PlaylistAdapter playlistadapter = (PlaylistAdapter) player
                    .getListAdapter();
            if(playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }
        // A pending scroll is handled only after the playlist swap, so the list update uses the
        // final playlist.
        if(player.needsScroll) {
            player.updateListAdapter(player.getListView());
        }
        Audio66957.onServiceReady(player);
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        // Only the bound flag is cleared; audioService keeps its last reference.
        player.bound = false;
    }
}
