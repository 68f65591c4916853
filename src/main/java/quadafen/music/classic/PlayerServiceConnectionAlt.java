package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, keeps a non-empty service playlist that differs, or else loads the activity's playlist
 * into the service.
 */
final class PlayerServiceConnectionAlt implements ServiceConnection {

	final PlayerActivityAlt audio;

	PlayerServiceConnectionAlt(PlayerActivityAlt audio) {
		this.audio = audio;
	}

	public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
		Playlist serviceList;

		// Save a reference to the audio service
		audio.audioService = (AudioService)((ServiceBinder)serviceBinder).getService();

		// Set a flag that we are bound to the service
		audio.serviceBound = true;

		// Refresh the seek bar
		audio.refreshSeekBar();

		// Show player state on screen, if we can determine it
		PlayerActivityAlt.refreshPlayerViews();
		// The paused state is shown before any playlist sync, even with no activity playlist.
		PlayerState playerState = audio.audioService.getPlayerState();
		if (playerState == PlayerState.Paused) audio.showPausedState();

		if (audio.playlist != null && audio.audioService != null) {

			// Try to get the playlist from the service
			serviceList = audio.audioService.getPlaylist();
			// An empty service list is treated as absent and replaced by the client list.
			if (serviceList != null && serviceList.size() != 0) {

				// Check if the service holds this same playlist
				if (audio.playlist.isSamePlaylist(serviceList)) {

					// Update playlist reference to new one and load in playback service
					audio.playlist = serviceList;
					audio.audioService.preparePlaylist();
					audio.audioService.setPlaylistMode(PlayerActivityAlt.currentPlaylistMode());
					PlayerActivityAlt.currentPlaylistMode();

					// Add new list to existing adapter
					PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
					if (adapter != null) adapter.setPlaylist(serviceList);

				}

			} else {

				// Load new playlist from client to service
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.preparePlaylist();
				audio.audioService.setPlaylistMode(PlayerActivityAlt.currentPlaylistMode());

			}

			PlayerActivityAlt.currentPlaylistMode();
			// Restoring waits until the service has the settled playlist.
			if (audio.needsInitialSync) {

				// Restore the list position
				audio.restoreListPosition();

				// Restore the playback state
				audio.restorePlaybackState();

			}

		}

		// Update player handlers, views, etc.
		audio.updateControls();
	}

	/**
	 * Clears the bound flag only; the service reference stays set.
	 */
	public void onServiceDisconnected(ComponentName className) {
		audio.serviceBound = false;
	}

}
