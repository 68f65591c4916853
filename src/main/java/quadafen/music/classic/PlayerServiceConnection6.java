/*
 * Links an Audio66936 to the bound AudioService and keeps their playlists in step. On connect it
 * stores the service, updates the seek bar, and starts the time blink if playback is paused. It
 * then either hands the activity's playlist to an empty service or adopts the service's copy when
 * both hold the same playlist, saving state and setting auto-resume from firstLaunch in either
 * case. It then refreshes cache state, refreshes the list if needsStartupRefresh is set, and
 * updates the mode indicators. Disconnect only clears the connected flag.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for Audio66936 player binding.
 */
final class PlayerServiceConnection6 implements ServiceConnection
{
    final Audio66936 activity;

    PlayerServiceConnection6(final Audio66936 _activity)
    {
        activity = _activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
        activity.audioService = (AudioService)(((ServiceBinder)service).getService());
        activity.serviceConnected = true;
        activity.updateSeekBar();

        if (activity.audioService.getState() == PlayerState.Paused)
        {
            activity.startTimeBlink();
        }

        // With no activity playlist, the sync, the cache refresh and the list refresh are all
        // skipped.
        if (activity.playlist != null && activity.audioService != null)
        {
            final Playlist servicePlaylist = activity.audioService.getPlaylist();

            // An empty service takes this activity's playlist; otherwise the service's playlist
            // wins when it holds this same playlist.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.saveState();
                activity.audioService.setAutoResume(Audio66936.firstLaunch);
            }
            else if (activity.playlist.isSamePlaylist(servicePlaylist))
            {
                // After this the activity and the service share one playlist object, and the
                // adapter is pointed at it so the rows follow the player's copy.
                activity.playlist = servicePlaylist;
                activity.audioService.saveState();
                activity.audioService.setAutoResume(Audio66936.firstLaunch);

                final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // Runs whether or not a branch above matched; when the playlists differ, each side
            // keeps its own playlist.
            activity.refreshCacheState();

            if (activity.needsStartupRefresh)
            {
                activity.refreshList(activity.getListView());
            }
        }

        activity.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
        // Only the flag changes here; the audioService field keeps its reference.
        activity.serviceConnected = false;
    }
}
