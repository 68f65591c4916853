/*
 * Applies the playlist manager service's results to the audio list activity it is built with. When
 * a playlist is loaded or expanded, it takes the manager's current playlist and reapplies the
 * shuffle and repeat modes stored in preferences. It then passes that playlist to the audio
 * service and refreshes the list and the mode indicators. A failed load triggers an expansion, and
 * the refresh progress is hidden once an expansion ends or fails while expanding.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66890$PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio66890 activity;
		
		public Audio66890$PlaylistManagerReceiver(final Audio66890 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("quadafen.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before activity.playlist is replaced, so it compares the service's
				// playlist with the old one. A service holding no playlist also counts as a match,
				// and the new playlist is then set on it below.
				boolean playlistInService = activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				
	        	RepeatMode repeatMode = activity.getRepeatMode();
	        	PlayOrder shuffleMode = activity.getShuffleMode();
	        	// A static slot shared with the manager; when it is null, the activity's playlist
	        	// is left untouched.
	        	Playlist elementList = Audio66890_PlaylistManager.getCurrentPlaylist();
	        	if (elementList != null) {
	            	activity.playlist = elementList;
		        	// The stored modes win over whatever the loaded playlist carries.
		        	activity.playlist.setRepeatMode(repeatMode);
		        	activity.playlist.setPlayOrder(shuffleMode);
		        	activity.syncServicePlaylist(activity.playlist);
	    			activity.refreshTrackList(activity.getListView());
	                
	    			activity.updateShuffleIndicator(activity.getShuffleMode());
		        	activity.updateRepeatIndicator(activity.getRepeatMode());
		        	// Only the loaded path saves again here; the expand request already asks the
		        	// manager to save after expanding.
		        	activity.savePlaylist();
		        	if (playlistInService) {
		        		activity.audioService.setPlaylist(activity.playlist);
		        		activity.audioService.saveState();
		        	}
		        	activity.updateSeekBar();
		        	// A paused service restarts the spinner handler, as the Paused broadcast does.
		        	if (activity.audioService != null && activity.isServicePlayingPlaylist()) {
		        		if (activity.audioService.getState() == PlayerState.Paused) {
		        			if (activity.loadingSpinner != null) {
		        				activity.loadingSpinner.start();
		        			}
		        		}
		        	}
	        	}
			} else if ("quadafen.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
				activity.expandPlaylist();
			} else if ("quadafen.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistInService = activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
	
	        	RepeatMode repeatMode = activity.getRepeatMode();
	        	PlayOrder shuffleMode = activity.getShuffleMode();
	        	Playlist elementList = Audio66890_PlaylistManager.getCurrentPlaylist();
	        	if (elementList != null) {
	            	activity.playlist = elementList;
		        	activity.playlist.setRepeatMode(repeatMode);
		        	activity.playlist.setPlayOrder(shuffleMode);
		        	activity.syncServicePlaylist(activity.playlist);
	    			activity.refreshTrackList(activity.getListView());
	                
	    			activity.updateShuffleIndicator(activity.getShuffleMode());
		        	activity.updateRepeatIndicator(activity.getRepeatMode());
		        	if (playlistInService) {
		        		activity.audioService.setPlaylist(activity.playlist);
		        		activity.audioService.saveState();
		        	}
	        	}
	        	// Runs even when no playlist came back, so the progress indicator does not stay on
	        	// after an expansion.
	        	activity.hideRefreshProgress();
			} else if ("quadafen.music.classic.Audio66890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("quadafen.music.classic.Audio66890.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		final String statusMessage = intent.getStringExtra("quadafen.music.classic.PlaylistManager.extra.STATUS");
	    		// valueOf throws for a status name that is not a PlaylistStatus constant.
	    		PlaylistStatus status = statusMessage != null ? PlaylistStatus.valueOf(statusMessage) : null;
	    		if (status != null) {
	    			switch (status) {
	    				// Only an expansion error ends the refresh progress; other statuses are
	    				// ignored.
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
