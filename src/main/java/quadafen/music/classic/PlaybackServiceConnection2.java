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
        // The binder is cast directly, so the service has to return a ServiceBinder.
        player.audioService = (AudioService) ((ServiceBinder) ibinder)
            .getService();
        player.serviceConnected = true;
        player.refreshPlaybackUi();
        Audio66957.syncPlayerView();
        // A paused service gets its own UI handling before the playlist is synced.
        if(player.audioService
                .getState() == PlayerState.Paused) {
            Audio66957.handlePausedState(player);
        }
        // With no local playlist there is nothing to sync, but onServiceReady still has to run.
        if(player.playlist == null || player.audioService == null) {
            Audio66957.onServiceReady(player);
            return;
        }
        Playlist playlist = player.audioService.getPlaylist();
        // An empty service takes over this playlist and resumes at the saved position.
        if(playlist == null || playlist.size() == 0) {
            player.audioService.setPlaylist(player.playlist);
            player.audioService.preparePlaylist();
            AudioService audioservice = player.audioService;
            audioservice.setCurrentIndex(Audio66957.getSavedPosition());
        } else if(player.playlist
                .matches(playlist)) {
            player.playlist = playlist;
            player.audioService.preparePlaylist();
            AudioService audioservice = player.audioService;
            audioservice.setCurrentIndex(Audio66957.getSavedPosition());
            Audio66957.getSavedPosition();
            PlaylistAdapter playlistadapter = (PlaylistAdapter) player
                    .getListAdapter();
            if(playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }
        Audio66957.getSavedPosition();
        // The list scroll is restored only after the service playlist is in place.
        if(player.pendingListScroll) {
            Audio66957.restoreListScroll(player);
            Audio66957.restorePlaylistState(player);
        }
        Audio66957.onServiceReady(player);
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        player.serviceConnected = false;
    }
}
