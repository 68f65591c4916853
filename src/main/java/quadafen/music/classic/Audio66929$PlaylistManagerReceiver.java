/*
 * Installs the playlist manager's results in the activity. After a load or an expansion it takes
 * the manager's current playlist, reapplies the stored repeat mode and play order, pushes the
 * playlist to the playback service and redraws the list. A failed load starts an expansion
 * instead. The refresh spinner stops when an expansion ends or fails while expanding.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66929$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Audio66929 audio;

	public Audio66929$PlaylistManagerReceiver(Audio66929 audio) {
		this.audio = audio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("quadafen.music.classic.Audio66929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is computed before audio.playlist is replaced, so it compares the service with
			// the old playlist. It is true when the service has no playlist or holds the same one.
			boolean resumePlayback = audio.audioService != null 
					&& (audio.audioService.getPlaylist() == null 
					|| audio.audioService.getPlaylist().isSamePlaylist(
							audio.playlist));
					RepeatMode repeatMode = audio.getRepeatMode();
					PlayOrder playlistMode = audio.getPlaylistMode();
					// A null result leaves the activity's playlist as it was.
					Playlist newPlaylist = Audio66929_PlaylistManager.getCurrentPlaylist();

					if (newPlaylist != null) {
						audio.playlist = newPlaylist;
						audio.playlist.setRepeatMode(repeatMode);
						audio.playlist.setPlayOrder(playlistMode);
						// When this runs, audio.playlist is already the new playlist.
						Audio66929.updateServicePlaylist(audio, audio.playlist);
						audio.updateListView(audio.getListView());
						Audio66929.updateModeIndicators(audio);
						// Only a load saves the playlist, refreshes progress and the cache, and
						// restarts the blinking for a paused service.
						audio.savePlaylist();
						if (resumePlayback) {
							audio.audioService.setPlaylist(audio.playlist);
							audio.audioService.saveState();
						}
						audio.updateProgress();
						audio.refreshCache();
						if (audio.audioService != null 
								&& audio.isServicePlayingPlaylist()
								&& (audio.audioService.getState() 
										== PlayerState.Paused)) {
							Audio66929.startTimeBlinking(audio);
						}
					}
		} else if ("quadafen.music.classic.Audio66929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			audio.expandPlaylist();
		} else if ("quadafen.music.classic.Audio66929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean resumePlayback = audio.audioService != null 
					&& (audio.audioService.getPlaylist() == null 
					|| audio.audioService.getPlaylist().isSamePlaylist(
							audio.playlist));
					RepeatMode repeatMode = audio.getRepeatMode();
					PlayOrder playlistMode = audio.getPlaylistMode();
					Playlist newPlaylist = Audio66929_PlaylistManager.getCurrentPlaylist();

					if (newPlaylist != null) {
						audio.playlist = newPlaylist;
						audio.playlist.setRepeatMode(repeatMode);
						audio.playlist.setPlayOrder(playlistMode);
						Audio66929.updateServicePlaylist(audio, audio.playlist);
						audio.updateListView(audio.getListView());
						Audio66929.updateModeIndicators(audio);
						if (resumePlayback) {
							audio.audioService.setPlaylist(audio.playlist);
							audio.audioService.saveState();
						}
					}
					
					// This runs even when no playlist came back, so the spinner still stops.
					audio.hideRefreshProgress();
		} else if ("quadafen.music.classic.Audio66929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
		} else if ("quadafen.music.classic.Audio66929.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra(
					"quadafen.music.classic.PlaylistManager.extra.STATUS");

			if (status != null) {
				// Only ERROR_EXPANDING stops the spinner; an unknown status name makes valueOf
				// throw.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				
				if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) 
					audio.hideRefreshProgress();
			}
		}
	}
}
