/*
 * Connection to the playback service. On connect it stores the service, refreshes the seek bar and
 * starts blinking if playback is paused. It then reconciles the activity's playlist with the
 * service's. On disconnect only the bound flag is cleared; the service reference stays.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection5 implements ServiceConnection {
    final Audio66934 audio;

    PlayerServiceConnection5(Audio66934 audio) {
        super();
        this.audio = audio;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.audio.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.audio.serviceBound = true;
        this.audio.refreshSeekBar();
        if(this.audio.audioService.getState() == PlayerState.Paused) {
            this.audio.startBlinking();
        }

        if((this.audio.playlist != null) && (this.audio.audioService != null)) {
            Playlist servicePlaylist = this.audio.audioService.getPlaylist();
            // A non-empty service playlist is adopted only if it matches, so the activity and its
            // adapter share the service's instance. If the service holds a different non-empty
            // playlist, nothing is swapped.
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
                if(this.audio.playlist.isSamePlaylist(servicePlaylist)) {
                    this.audio.playlist = servicePlaylist;
                    this.audio.audioService.saveState();
                    this.audio.audioService.setAutoResume(Audio66934.ready);
                    this.audio.refreshCacheStatus();
                    PlaylistAdapter listAdapter = (PlaylistAdapter)this.audio.getListAdapter();
                    if(listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            else {
                // An empty or null service playlist is replaced by the activity's own, then saved,
                // so the service starts from what the activity shows.
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.saveState();
                this.audio.audioService.setAutoResume(Audio66934.ready);
            }

            // Runs in every case above so the cache statuses reflect the newly bound service; the
            // list adapter is rebuilt only when a sync was requested.
            this.audio.refreshCacheStatus();
            if(this.audio.needsPlaylistSync) {
                this.audio.updateListAdapter(this.audio.getListView());
            }
        }

        // Runs even when the playlist is null, so the mode indicators are always refreshed on connect.
        this.audio.updateIndicators();
    }

    public final void onServiceDisconnected(ComponentName name) {
        this.audio.serviceBound = false;
    }
}
