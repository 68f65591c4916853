/*
 * Handles playlist manager broadcasts for the activity. After a load or an expansion it takes the
 * manager's static current playlist and reapplies the repeat and shuffle modes stored in
 * preferences. It then syncs the playlist into the audio service and redraws the list, the
 * indicators and the cache state. It also reassigns the playlist to the service when the service's
 * playlist was absent or the same as the old one. A failed load triggers an expansion, whose own
 * broadcast comes back here; a loaded playlist is saved again, and both PLAYLIST_EXPANDED and an
 * ERROR_EXPANDING status hide the refresh progress.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66963$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Audio66963 activity;

	public Audio66963$PlaylistManagerReceiver(Audio66963 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("quadafen.music.classic.Audio66963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is computed before activity.playlist is replaced, so it compares the service's
			// playlist with the old one; a service with a null playlist also counts as using it.
			boolean serviceUsesPlaylist = 
						activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
						 activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Retrieve play state for refreshing state of active controls.
			RepeatMode repeatMode = activity.getRepeatMode();
			// The modes come from preferences, so the user's stored choice overrides whatever the
			// loaded playlist carries.
			PlayOrder shuffleMode = activity.getPlaylistMode();
			// Refresh UI based on loaded playlist.
			Playlist loadedPlaylist = Audio66963_PlaylistManager.getCurrentPlaylist();
			// A null playlist from the manager leaves the activity's playlist and UI as they were.
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				// The field is assigned before this call, so inside syncServicePlaylist the
				// activity's playlist and the new one are the same object.
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateModeIndicators();
				activity.refreshCacheState();
				// The loaded playlist, now carrying the reapplied modes, is written back through
				// the manager.
				activity.savePlaylist();
				if (serviceUsesPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.saveState();
				}
		    	// This restores the seek bar and times for the new playlist. refreshPlaybackUi
		    	// does not start blinking, so a paused service needs the time blinking restarted
		    	// here.
		    	activity.refreshPlaybackUi();
		    	if (activity.audioService != null && 
		    		activity.isPlayingThisPlaylist() &&
		    		activity.audioService.getState() == PlayerState.Paused) {
		    		activity.startTimeBlinking();
		    	}
			}
		} else if ("quadafen.music.classic.Audio66963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With nothing loaded, the playlist is rebuilt by expansion, which reports back as
			// PLAYLIST_EXPANDED.
			activity.expandPlaylist();
		} else if ("quadafen.music.classic.Audio66963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean serviceUsesPlaylist = 
					activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					 activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Retrieve play state for refreshing state of active controls.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getPlaylistMode();
			// Refresh UI based on expanded playlist.
			Playlist expandedPlaylist = Audio66963_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateModeIndicators();
				activity.refreshCacheState();
				if (serviceUsesPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.saveState();
				}
			}
			// Progress is hidden even when the manager returned no playlist, so the spinner does
			// not outlast an expansion report.
			activity.hideRefreshProgress();
		} else if ("quadafen.music.classic.Audio66963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Ignore action.
		} else if ("quadafen.music.classic.Audio66963.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Retrieve new status of extracting playlist entries.
			String statusText = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				// valueOf throws for a status name that is not a PlaylistStatus; only
				// ERROR_EXPANDING changes anything, by hiding the refresh progress.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}

}
