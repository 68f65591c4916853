/*
 * Installs the playlist produced by the playlist manager service into the activity once loading or
 * expansion finishes. LOADED and EXPANDED both read the result from the manager's static current
 * playlist, reapply the stored shuffle and repeat modes, hand the playlist to the audio service
 * and redraw the list. A failed load falls back to expanding the playlist from the track
 * resources. Only LOADED saves the playlist again and refreshes the seek bar; EXPANDED and an
 * expansion error hide the refresh spinner.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66934$PlaylistManagerReceiver
	extends BroadcastReceiver {

	final Audio66934 activity;

	public Audio66934$PlaylistManagerReceiver(Audio66934 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("quadafen.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is computed before activity.playlist is replaced, because it compares the
			// service's playlist with the old one. It becomes true only when audioService is
			// non-null, so the later audioService calls run only with a bound service.
			boolean playlistWasPlaying = false;
			if (activity.audioService != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				playlistWasPlaying = servicePlaylist == null ||
					servicePlaylist.isSamePlaylist(activity.playlist);
			}
			// The modes come from the stored preferences, overriding whatever the loaded playlist
			// carries.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();
			Playlist loadedPlaylist =
				Audio66934_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				// Syncing first lets the service's current track be selected in the new playlist
				// before the list is drawn.
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateIndicators();
				activity.savePlaylist();
				if (playlistWasPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.saveState();
				}
				activity.refreshSeekBar();
				// A paused track of this playlist keeps its time blinking after the reload.
				if (activity.audioService != null &&
						activity.isPlaylistPlaying() &&
						activity.audioService.getState() ==
							PlayerState.Paused) {
					activity.startBlinking();
				}
			}
		}
		else if ("quadafen.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no saved playlist to load, it is rebuilt from the track resources; the result
			// arrives later as PLAYLIST_EXPANDED.
			activity.expandPlaylist();
		}
		else if ("quadafen.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playlistWasPlaying = false;
			if (activity.audioService != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				playlistWasPlaying = servicePlaylist == null ||
					servicePlaylist.isSamePlaylist(activity.playlist);
			}
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();
			Playlist loadedPlaylist =
				Audio66934_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateIndicators();
				if (playlistWasPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.saveState();
				}
			}
			activity.hideRefreshProgress();
		}
		else if ("quadafen.music.classic.Audio66934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to update after saving.
		}
		else if ("quadafen.music.classic.Audio66934.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				// The STATUS extra must name a PlaylistStatus constant, or valueOf throws; only
				// ERROR_EXPANDING changes anything.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
					case ERROR_EXPANDING: {
						activity.hideRefreshProgress();
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

}
