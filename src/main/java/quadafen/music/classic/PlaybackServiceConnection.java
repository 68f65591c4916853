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
        // Service fields are set before any view updates, since those read audioService.
        activity.audioService = (AudioService) ((ServiceBinder) iBinder).a();
        activity.serviceBound = true;
        activity.updateSeekBar();
        Audio66890.refreshPlaybackViews();
        // A paused service needs its paused look restored on reconnect.
        if (activity.audioService.u() == PlayerState.Paused) {
            Audio66890.showPausedState(activity);
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.t();
            // A nonempty playlist held by the service wins when a(playlist) holds; the adapter is
            // then pointed at it.
            if (playlist != null && playlist.c() != 0) {
                if (activity.playlist.a(playlist)) {
                    activity.playlist = playlist;
                    activity.audioService.b();
                    activity.audioService.c(Audio66890.getCurrentIndex());
                    Audio66890.getCurrentIndex();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.a(playlist);
                    }
                }
            } else {
                activity.audioService.a(activity.playlist);
                activity.audioService.b();
                activity.audioService.c(Audio66890.getCurrentIndex());
            }
            Audio66890.getCurrentIndex();
            // The saved seek is applied only once the playlist is in place in the service.
            if (activity.needsInitialSeek) {
                Audio66890.restoreSeekPosition(activity);
                Audio66890.applyPendingSeek(activity);
            }
        }
        // Runs even when no playlist exists, so the connection state is always refreshed.
        Audio66890.updateConnectionState(activity);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        activity.serviceBound = false;
    }
}
