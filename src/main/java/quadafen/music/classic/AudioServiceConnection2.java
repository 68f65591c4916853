/*
 * Binds the activity to the playback service. On connect it stores the service, syncs the
 * play/pause buttons, playback UI, pause blinking and icons, and reconciles the two playlists. On
 * disconnect it only clears the connected flag, and audioService stays set.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection
{
    final Audio66956 activity;

    AudioServiceConnection2(Audio66956 audio66956)
    {
        activity = audio66956;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.connected = true;
        activity.updatePlayPauseButtons(activity.audioService.isPlaying());
        activity.refreshPlaybackUi();
        if(activity.audioService.getState() == PlayerState.Paused)
        {
            activity.startTimeBlinking();
        }
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist = activity.audioService.getPlaylist();
            // An absent or empty service playlist is replaced by the activity's playlist, which is
            // then persisted.
            if(playlist == null || playlist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.saveState();
                activity.audioService.setAutoResume(Audio66956.getPlaybackOrder());
            } else
            if(activity.playlist.isSamePlaylist(playlist))
            {
                activity.playlist = playlist;
                activity.audioService.saveState();
                activity.audioService.setAutoResume(Audio66956.getPlaybackOrder());
                Audio66956.getPlaybackOrder();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if(playlistadapter != null)
                {
                    playlistadapter.setPlaylist(playlist);
                }
            }
            Audio66956.getPlaybackOrder();
            // The list view is refreshed only when a scroll was left pending.
            if(activity.pendingScroll)
            {
                activity.refreshListView(activity.getListView());
            }
        }
        activity.refreshIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.connected = false;
    }
}
