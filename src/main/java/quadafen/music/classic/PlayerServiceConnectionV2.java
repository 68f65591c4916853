package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for Audio66954 player binding.
 */
final class PlayerServiceConnectionV2 implements ServiceConnection
{
    final Audio66954 activity;

    PlayerServiceConnectionV2(final Audio66954 _activity)
    {
        activity = _activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
        activity.audioService = (AudioService)(((ServiceBinder)service).getService());
        activity.serviceConnected = true;
        activity.updateSeekBar();
        Audio66954.refreshStatus();

        // A paused service brings back the playback controls at once.
        if (activity.audioService.getState() == PlayerState.Paused)
        {
            activity.resumePlaybackUi();
        }

        if (activity.playlist != null && activity.audioService != null)
        {
            final Playlist servicePlaylist = activity.audioService.getPlaylist();

            // An empty service takes this activity's playlist; otherwise the service's playlist
            // wins when needsUpdate reports a difference.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setPlaybackMode(Audio66954.getPlaybackMode());
            }
            else if (activity.playlist.needsUpdate(servicePlaylist))
            {
                // The activity and its adapter both switch to the service's playlist instance.
                activity.playlist = servicePlaylist;
                activity.audioService.refresh();
                activity.audioService.setPlaybackMode(Audio66954.getPlaybackMode());
                Audio66954.getPlaybackMode();

                final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            Audio66954.getPlaybackMode();

            // Restoring the view waits until the service and playlist agree, so it sees the final
            // playlist.
            if (activity.needsStartupRefresh)
            {
                activity.restorePlaylistView();
                activity.restorePlaylistState();
            }
        }

        activity.finishServiceConnect();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
        // Only the flag is cleared; audioService keeps its stale reference.
        activity.serviceConnected = false;
    }
}
