/*
 * Handles the playlist manager service's broadcasts for the owning activity. A loaded or expanded
 * playlist replaces the activity's list, a failed load starts an expansion, and an expansion error
 * hides the refresh spinner. On load or expand, the new list takes the repeat and shuffle modes
 * stored in preferences. It is then reconciled with the list the player service holds so playback
 * stays on its track, and the list view and indicators are redrawn. Only the loaded branch also
 * saves the list and resyncs the seek bar and ticker.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

public class Audio66822$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio66822 audio;

	public Audio66822$PlaylistManagerReceiver(Audio66822 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("quadafen.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Taken before the activity's list is replaced: true when the service holds no
			// playlist or holds the one currently shown. The flag is used at the end to push the
			// new list to the service.
			boolean playerPlaylist = (audio.audioService != null && (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().isSamePlaylist(audio.playlist)));
			// The stored modes are read before the swap so they overwrite whatever the loaded list
			// carries.
			RepeatMode savedRepeat = audio.getRepeatMode();
			PlayOrder savedShuffle = audio.getPlaylistMode();
			Playlist list = Audio66822_PlaylistManager.getCurrentPlaylist();
			if (list != null) {
				audio.playlist = list;
				audio.playlist.setRepeatMode(savedRepeat);
				audio.playlist.setPlayOrder(savedShuffle);
				// Hand the new list to the service, keeping the track it is on
				if (audio.audioService != null && list != null) {
					Playlist p = audio.audioService.getPlaylist();
					boolean updateService = true;
					if (p != null) {
						Playlist.prepare();
						// An equal service list needs no index work. A list that isSamePlaylist
						// accepts gets its index recomputed below. Any other list belongs to
						// another playlist, so the service is not updated here.
						if (!p.isEqualTo(audio.playlist)) {
							if (p.isSamePlaylist(list)) {
								int currentIndex = p.getCurrentIndex();
								// The service's index is kept only if its item is still the
								// service's current item. Otherwise that item is looked up in the
								// new list, first as an object and then by URI. Example: a track
								// at 4 that moved to 6 in the refreshed list gives 6; a track that
								// is gone gives -1, which fails isValidIndex, so the new list
								// keeps its own index.
								boolean playerCurrentTrackExists = (currentIndex != -1) && (AudioItem.isSameItem(p.getItem(currentIndex), audio.audioService.getCurrentItem()));
								if (!playerCurrentTrackExists) {
									AudioItem currentTrack = audio.audioService.getCurrentItem();
									if (currentTrack != null) {
										int index = list.indexOf(currentTrack);
										if (index == -1)
											index = list.indexOfUri(currentTrack.getUri());
										currentIndex = index;
									} else {
										currentIndex = -1;
									}
								}
								if (list.isValidIndex(currentIndex))
									list.setCurrentIndex(currentIndex);
							} else {
								updateService = false;
							}
						}
						if (updateService)
							list.setPlayerState(audio.audioService.getState());
					}
					if (updateService) {
						audio.audioService.setPlaylist(list);
						audio.audioService.saveState();
					}
				}
				ListView lv = audio.getListView();
				audio.refreshList(lv);
				audio.updateShuffleIndicator(audio.getPlaylistMode());
				audio.updateRepeatIndicator(audio.getRepeatMode());
				audio.savePlaylist();
				// Uses the flag taken before the swap, so a service that held the previously shown
				// list gets the new one even when the step above left updateService false.
				if (playerPlaylist) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.saveState();
				}
				audio.refreshSeekBar();
				if (audio.audioService != null && audio.isPlayingThisPlaylist() && audio.audioService.getState() == PlayerState.Paused) {
					if (audio.progressTicker != null) {
						audio.progressTicker.start();
					}
				}
			}
		} else if ("quadafen.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A failed load falls back to building the list from resources, which starts an
			// expansion and its spinner.
			audio.expandPlaylist();
		} else if ("quadafen.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same reconciliation as the loaded branch, but no save request is sent here and the
			// seek bar and ticker are not touched.
			boolean playerPlaylist = (audio.audioService != null && (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().isSamePlaylist(audio.playlist)));
			RepeatMode savedRepeat = audio.getRepeatMode();
			PlayOrder savedShuffle = audio.getPlaylistMode();
			Playlist list = Audio66822_PlaylistManager.getCurrentPlaylist();
			if (list != null) {
				audio.playlist = list;
				audio.playlist.setRepeatMode(savedRepeat);
				audio.playlist.setPlayOrder(savedShuffle);
				// Hand the new list to the service, keeping the track it is on
				if (audio.audioService != null && list != null) {
					Playlist p = audio.audioService.getPlaylist();
					boolean updateService = true;
					if (p != null) {
						Playlist.prepare();
						if (!p.isEqualTo(audio.playlist)) {
							if (p.isSamePlaylist(list)) {
								int currentIndex = p.getCurrentIndex();
								boolean playerCurrentTrackExists = (currentIndex != -1) && (AudioItem.isSameItem(p.getItem(currentIndex), audio.audioService.getCurrentItem()));
								if (!playerCurrentTrackExists) {
									AudioItem currentTrack = audio.audioService.getCurrentItem();
									if (currentTrack != null) {
										int index = list.indexOf(currentTrack);
										if (index == -1)
											index = list.indexOfUri(currentTrack.getUri());
										currentIndex = index;
									} else {
										currentIndex = -1;
									}
								}
								if (list.isValidIndex(currentIndex))
									list.setCurrentIndex(currentIndex);
							} else {
								updateService = false;
							}
						}
						if (updateService)
							list.setPlayerState(audio.audioService.getState());
					}
					if (updateService) {
						audio.audioService.setPlaylist(list);
						audio.audioService.saveState();
					}
				}
				ListView lv = audio.getListView();
				audio.refreshList(lv);
				audio.updateShuffleIndicator(audio.getPlaylistMode());
				audio.updateRepeatIndicator(audio.getRepeatMode());
				if (playerPlaylist) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.saveState();
				}
			}
			// Runs even when no list came back, so the spinner started by expandPlaylist stops.
			audio.hideRefreshProgress();
		} else if ("quadafen.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("quadafen.music.classic.Audio66822.PlaylistManager.broadcast.ERROR".equals(action)) {
			String value = null;
			value = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.STATUS");
			if (value != null) {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
				// changes anything.
				PlaylistStatus status = PlaylistStatus.valueOf(value);
				switch (status) {
				case ERROR_EXPANDING:
					audio.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
