/*
 * Applies playlist-manager results to the owning Audio66846 screen. On PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED it replaces the activity's playlist with the manager's current one, carries
 * over the shuffle and repeat modes, hands it to the service and refreshes list, indicators and
 * cache states. The loaded branch also saves the playlist and refreshes the seek bar, while the
 * expanded branch always hides the refresh spinner. PLAYLIST_NOT_LOADED starts an expansion
 * through expandPlaylist, and an ERROR carrying status ERROR_EXPANDING hides the spinner.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66846$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio66846 activity;

    public Audio66846$PlaylistManagerReceiver(
            Audio66846 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // playEarlierTrack must be computed before activity.playlist is replaced, because it
        // compares the service's playlist with the old one; it is true when the service has no
        // playlist or the same one.
        if ("quadafen.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Play previous track if running in activity
            boolean playEarlierTrack = activity.audioService != null
            		&& (activity.audioService.getPlaylist() == null
            		|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            // Store repeat mode and shuffle mode before replacing current playlist
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getShuffleMode();

            // Set current playlist
            Playlist newPlaylist = Audio66846_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                // The manager's playlist is a new object, so the modes read above are written into
                // it to keep the user's shuffle and repeat choices.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                    
                // syncServicePlaylist carries the service's current track into the new object and
                // hands it over, unless the service holds a different playlist.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                activity.refreshCacheStates();
                activity.savePlaylist();

                if (playEarlierTrack) {                        
                	// Runs when, before the swap, the service had no playlist or the same one; the
                	// new object is given to it again and the service saves its state.
                	activity.audioService.setPlaylist(activity.playlist); // no need to check for null playlist
                    activity.audioService.saveState();
                }
                
                activity.updateSeekBar();
                
                // In the loaded branch only, a paused service on this playlist restarts the
                // progress indicator, as the Paused case of the playback receiver does.
                if (activity.audioService != null && activity.isPlaylistPlaying() && activity.audioService.getState() == PlayerState.Paused) {
                    if (activity.indicator != null) {
                        activity.indicator.start();
                    }                                        
                }
            }
        }
        else if ("quadafen.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            
            // Always try to expand the playlist
            activity.expandPlaylist();
            
        }
        else if ("quadafen.music.classic.Audio66846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            
            // Play previous track if running in activity
            boolean playEarlierTrack = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            // Store repeat mode and shuffle mode before replacing current playlist
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playlistMode = activity.getShuffleMode();

            // Set current playlist
            Playlist newPlaylist = Audio66846_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playlistMode);
                    
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                activity.refreshCacheStates();

                if (playEarlierTrack) {                        
                	activity.audioService.setPlaylist(activity.playlist); // no need to check for null playlist
                    activity.audioService.saveState();
                }
                
            }
            
            // Runs even when the manager had no playlist, so the spinner shown by expandPlaylist
            // is removed either way.
            activity.hideRefreshProgress();                    
            
        }
        else if ("quadafen.music.classic.Audio66846.PlaylistManager.broadcast.ERROR".equals(action)) {
            String playlistStatus = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.STATUS");
            if (playlistStatus != null) {
                // valueOf throws on a name that is not a PlaylistStatus constant; statuses other
                // than ERROR_EXPANDING are ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                switch (status) {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;
                }
            }
        }
    }
}
