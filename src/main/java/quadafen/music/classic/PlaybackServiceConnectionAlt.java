/*
 * Connects Audio66963 to the playback service. After storing the service it refreshes the playback
 * UI and starts the time blink for a paused player. It then reconciles playlists: an empty service
 * takes the player's playlist, and a service with the same playlist shares its instance with the
 * player and adapter. Auto-resume is set to true on both of those paths. Mode indicators are
 * refreshed at the end of every path past the null check.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnectionAlt implements ServiceConnection {
    final Audio66963 player;

    PlaybackServiceConnectionAlt(Audio66963 audio) {
        player = audio;
    }

    public final void onServiceConnected(ComponentName componentname,
        IBinder ibinder) {
        player.audioService = (AudioService) ((ServiceBinder) ibinder)
            .getService();
        player.serviceConnected = true;
        player.refreshPlaybackUi();
        if(player.audioService
                .getState() == PlayerState.Paused) {
            // Only Paused starts the blinking of the time display here; other states leave it as
            // it is.
            player.startTimeBlinking();
        }
        if(player.playlist == null || player.audioService == null) {
            // With no player playlist there is nothing to reconcile, but the mode indicators are
            // still updated before returning.
            player.updateModeIndicators();
            return;
        }
        Playlist playlist = player.audioService.getPlaylist();
        if(playlist == null || playlist.size() == 0) {
            player.audioService.setPlaylist(player.playlist);
            // Saving state right after setPlaylist records the adopted playlist in the service.
            player.audioService.saveState();
            AudioService audioservice = player.audioService;
            audioservice.setAutoResume(true);
        } else if(player.playlist
                .isSamePlaylist(playlist)) {
            // Replacing the player's playlist with the service's object keeps the player, adapter
            // and service on one shared instance.
            player.playlist = playlist;
            player.audioService.saveState();
            AudioService audioservice = player.audioService;
            audioservice.setAutoResume(true);
            PlaylistAdapter playlistadapter = (PlaylistAdapter) player
                    .getListAdapter();
            if(playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }
        // pendingListScroll is honoured only after the playlist may have been swapped, so
        // refreshList works on the final list.
        if(player.pendingListScroll) {
            player.refreshList(player.getListView());
        }
        player.updateModeIndicators();
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        // Only serviceConnected is reset; the audioService field is not cleared here.
        player.serviceConnected = false;
    }
}
