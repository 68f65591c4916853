package quadafen.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Same reconciliation as the other cache refresh task: deletes cached files unless kept for the
 * current track, starts queued downloads, and marks live state for the current item.
 */
final class CacheRefreshTaskAlt extends AsyncTask<Object, Void, Object> {

	PlayerActivity2 audio;

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Object doInBackground(Object... params) {
		boolean dataChanged = false;

		// Runs one pass only; the loop exists so the null checks can break out.
		while ( true ) {

			// Get a reference to the playlist
			Playlist playlist = audio.playlist;
			if (playlist == null) break;

			// Get a reference to the cache service
			AudioCacheService cacheService = audio.audioCacheService;
			if (cacheService == null) break;

			boolean checkNetwork = NetworkUtil.keepCurrentTrackCache();
			boolean cachingEnabled = NetworkUtil.isCachingAllowed();

			// Check if we are bound to the playback service
			if (audio.audioService != null) {

				boolean isCurrentList = playlist.isSamePlaylist(audio.audioService.getPlaylist());

				// Get current audio item (if playing the current playlist)
				AudioItem currentItem;
				if (isCurrentList) currentItem = audio.audioService.getCurrentItem();
				else currentItem = AudioItem.empty();

			    // The size is fixed at the start; cancelling stops between items and keeps earlier
			    // changes.
			    for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++) {

					// Get item
					AudioItem item = playlist.getItem(i);
					if (item == null) continue;

					String itemKey = item.getKey();
					boolean isCurrentTrack = item.isSameItem(currentItem);

					// Get cache info if it exists
					if (cacheService.contains(itemKey)) {

						// Get cache item and check if cache file exists on disk
						CacheItem cacheItem = cacheService.getItem(itemKey);
						if (cacheItem.isFileCached()) {

							// Check if cache needs to be deleted due to network condition
							if (!checkNetwork || !audio.isCurrentTrack(itemKey)) {
								cacheService.deleteCache(itemKey, false);
								dataChanged = true;
							}

						}

						// Read after a possible delete, from the same entry object.
						CacheState cacheState = cacheItem.getState();

						// Start any downloads that can be started
						if (cachingEnabled && cacheState == CacheState.QUEUED) {

							// Local items and non-cacheable items stay queued.
							if (item.isCacheable() && !item.getSource().isLocal()) {
								cacheService.startDownload(item.getKey(), false, false);
							}

						}
						else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {

							if (!isCurrentList || !isCurrentTrack) {
								cacheService.setState(itemKey, CacheState.STOPPED);
								dataChanged = true;
							}

						}

					}

				    // Live states are written only for the current item of the playing playlist.
				    if (!isCurrentList || !isCurrentTrack) continue;

					if (audio.audioService.isPlaying()) {

						if (audio.audioService.isStreaming()) {
							cacheService.setState(itemKey, CacheState.STREAMING);
							dataChanged = true;
						}
						else {
							cacheService.setState(itemKey, CacheState.PLAYING);
							dataChanged = true;
						}

					}
					else if (audio.audioService.isPaused()) {
						cacheService.setState(itemKey, CacheState.PAUSED);
						dataChanged = true;
					}

			    }

			}
			else {

		    	for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++) {

					// Get item
					AudioItem item = playlist.getItem(i);
					if (item == null) continue;

					String itemKey = item.getKey();

					// Get cache info if it exists
					if (cacheService.contains(itemKey)) {

						// Get cache item and check if cache file exists on disk
						CacheItem cacheItem = cacheService.getItem(itemKey);
						if (cacheItem.isFileCached()) {

							// Check if cache needs to be deleted due to network condition
							if (!checkNetwork || !audio.isCurrentTrack(itemKey)) {
								cacheService.deleteCache(itemKey, false);
								dataChanged = true;
							}

						}

					}

			    }

			}

			break;
		}

		// Boxed into the Object result read by onPostExecute.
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
		// A null result would throw when unboxed in the condition below.
		Boolean dataChanged = (Boolean)result;

		// Proceed only if not cancelled
		if (!isCancelled() && dataChanged) {

			BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();

		}
	}

}
