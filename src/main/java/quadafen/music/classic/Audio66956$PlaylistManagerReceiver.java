/*
 * Applies the results of the playlist manager service to the activity. A loaded or expanded
 * playlist is taken from Audio66956_PlaylistManager's static current playlist, given the stored
 * repeat and play-order preferences, attached to the activity and its list, and handed to the
 * audio service when the service has no playlist or has the same one. A failed load starts an
 * expansion from the resource arrays. Expansion results, and expansion errors, hide the refresh
 * spinner.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66956$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio66956 activity;

	public Audio66956$PlaylistManagerReceiver(final Audio66956 activity)
	{
		super();

		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		if ("quadafen.music.classic.Audio66956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so the check compares the service
			// with the playlist the activity showed before this broadcast; a service with no
			// playlist also counts.
			final boolean nowPlaying = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playlistMode = activity.getPlaylistMode();

		    final Playlist playlist = Audio66956_PlaylistManager.getCurrentPlaylist();
		    if (playlist != null) {
			    activity.playlist = playlist;
			    activity.playlist.setRepeatMode(repeatMode);
			    activity.playlist.setPlayOrder(playlistMode);
			    activity.attachPlaylist(activity.playlist);
				activity.refreshListView(activity.getListView());
				activity.refreshIcons();
				// Only the loaded branch saves here; expandPlaylist already asks the manager to
				// save after expanding.
				activity.savePlaylist();

				if (nowPlaying) {
		            activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.saveState();
				}

				// refreshPlaybackUi syncs the seek bar, labels and buttons with the newly attached
				// playlist.
				activity.refreshPlaybackUi();

				// After refreshPlaybackUi, a paused service makes the time blink again.
				if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
					activity.startTimeBlinking();
				}
		    }
		}
		else if ("quadafen.music.classic.Audio66956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		}
		else if ("quadafen.music.classic.Audio66956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			final boolean nowPlaying = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playlistMode = activity.getPlaylistMode();

			final Playlist playlist = Audio66956_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				activity.attachPlaylist(activity.playlist);
				activity.refreshListView(activity.getListView());
				activity.refreshIcons();

				if (nowPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.saveState();
				}
			}

			// Runs even when the manager supplies no playlist, so the spinner is cleared on every
			// expansion result.
			activity.hideRefreshProgress();
		}
		else if ("quadafen.music.classic.Audio66956.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusString = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws when the string names no PlaylistStatus; of the statuses, only
				// ERROR_EXPANDING changes the UI.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
