package quadafen.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass over the playlist that reconciles cache entries with network settings and the
 * playback service's current item. Result is a Boolean telling onPostExecute whether the list
 * needs a redraw.
 */
final class CacheRefreshTask2 extends AsyncTask<Object, Void, Object> {

	Audio66822 audio;

	CacheRefreshTask2(Audio66822 audio) {
		this.audio = audio;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Object doInBackground(Object... params) {
		boolean dataChanged = false;

		// Single-pass loop: it exists only so the null checks can break out early; the final break
		// always ends it after one pass.
		while ( true ) {

			// Get a reference to the playlist
			Playlist playlist = audio.playlist;
			if (playlist == null) break;

			// Get a reference to the cache service
			AudioCacheService cacheService = audio.audioCacheService;
			if (cacheService == null) break;

			// Both flags are read once per run, so a settings change mid-pass takes effect only on
			// the next run.
			boolean storageMounted = NetworkUtil.isStorageMounted();
			boolean cacheDownloads = NetworkUtil.isOnline();

			// Check if we are bound to the playback service
			if (audio.audioService != null) {

				boolean nowPlayingPlaylist = playlist.isSamePlaylist(audio.audioService.getPlaylist());

				// Get current audio item (if playing the current playlist)
				AudioItem currentItem;
				if (nowPlayingPlaylist) currentItem = audio.audioService.getCurrentItem();
				else currentItem = AudioItem.empty();

			    // The size is captured once; the loop also stops between items when the task is
			    // cancelled, leaving partial changes in place.
			    for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++) {

					// Get item
					AudioItem item = playlist.getItem(i);
					if (item == null) continue;

					String cacheName = item.getUri();
					boolean isCurrentItem = item.isSameAs(currentItem);

					if (cacheService.isKnown(cacheName)) {

					    CacheItem cache = cacheService.getItem(cacheName);
					    // An entry stays downloaded only while storage is mounted and its cached file
					    // exists; otherwise it is marked as not downloaded.
					    if (cache.isDownloaded() && (!storageMounted || !audio.isDownloaded(cacheName))) {
							cacheService.setDownloaded(cacheName, false);
							dataChanged = true;
						}

						// The state is read from the same entry after a possible delete, so it
						// reflects whatever deleteCache left on that object.
						CacheState cacheState = cache.getState();

					    if (cacheDownloads && cacheState == CacheState.QUEUED) {

					    	// Start queued downloads if appropriate
							if (item.isCacheable() && !item.getType().isLocal()) {
								cacheService.download(item.getUri(), false, false);
							}

						}
						else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {

							// Stop items that are not the current one
							if (!nowPlayingPlaylist || !isCurrentItem) {

						    	// Set cache to stopped state
						    	cacheService.setStatus(cacheName, CacheState.STOPPED);
						    	dataChanged = true;

							}

					    }

					}

				    // Only the item being played from this same playlist gets its live state
				    // written below.
				    if (!nowPlayingPlaylist || !isCurrentItem) continue;

					if (audio.audioService.isPlaying()) {

						if (audio.audioService.isStreaming()) {
							cacheService.setStatus(cacheName, CacheState.STREAMING);
							dataChanged = true;
						}
						else {
							cacheService.setStatus(cacheName, CacheState.PLAYING);
							dataChanged = true;
						}

					}
					else if (audio.audioService.isPaused()) {
						cacheService.setStatus(cacheName, CacheState.PAUSED);
						dataChanged = true;
					}

			    }

			}
			else {

		    	for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++) {

					// Get item
					AudioItem item = playlist.getItem(i);
					if (item == null) continue;

					String cacheName = item.getUri();

					if (cacheService.isKnown(cacheName)) {
					    CacheItem cache = cacheService.getItem(cacheName);
					    if (cache.isDownloaded() && (!storageMounted || !audio.isDownloaded(cacheName))) {
							cacheService.setDownloaded(cacheName, false);
							dataChanged = true;
						}
					}

			    }

			}

			break;
		}

		// Boxed so the generic Object result can carry it to onPostExecute.
		return new Boolean(dataChanged);
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Object result) {
		// Unboxed in the condition below; a null result would throw there.
		Boolean dataChanged = (Boolean)result;

		// Proceed only if not cancelled
		if (!isCancelled() && dataChanged) {

			BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();

		}
	}

}
