package quadafen.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Same reconciliation as the other cache refresh task: deletes cached files unless kept for the
 * current track, starts queued downloads, and marks live state for the current item.
 */
final class CacheRefreshTaskAlt extends AsyncTask<Object, Void, Object> {

	Audio66846 audio;

	CacheRefreshTaskAlt(Audio66846 audio) {
		this.audio = audio;
	}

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

			boolean storageMounted = NetworkUtil.isStorageMounted();
			boolean cachingEnabled = NetworkUtil.isOnline();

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

					String itemKey = item.getUri();
					boolean isCurrentTrack = item.isSameAs(currentItem);

					// Get cache info if it exists
					if (cacheService.isKnown(itemKey)) {

						// Get cache item and check if cache file exists on disk
						CacheItem cacheItem = cacheService.getItem(itemKey);
						if (cacheItem.isDownloaded()) {

							// Check if cache needs to be deleted due to storage condition
							if (!storageMounted || !audio.isCached(itemKey)) {
								cacheService.setDownloaded(itemKey, false);
								dataChanged = true;
							}

						}

						// Read after a possible delete, from the same entry object.
						CacheState cacheState = cacheItem.getState();

						// Start any downloads that can be started
						if (cachingEnabled && cacheState == CacheState.QUEUED) {

							// Local items and non-cacheable items stay queued.
							if (item.isCacheable() && !item.getType().isLocal()) {
								cacheService.download(item.getUri(), false, false);
							}

						}
						else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {

							if (!isCurrentList || !isCurrentTrack) {
								cacheService.setStatus(itemKey, CacheState.STOPPED);
								dataChanged = true;
							}

						}

					}

				    // Live states are written only for the current item of the playing playlist.
				    if (!isCurrentList || !isCurrentTrack) continue;

					if (audio.audioService.isPlaying()) {

						if (audio.audioService.isStreaming()) {
							cacheService.setStatus(itemKey, CacheState.STREAMING);
							dataChanged = true;
						}
						else {
							cacheService.setStatus(itemKey, CacheState.PLAYING);
							dataChanged = true;
						}

					}
					else if (audio.audioService.isPaused()) {
						cacheService.setStatus(itemKey, CacheState.PAUSED);
						dataChanged = true;
					}

			    }

			}
			else {

		    	for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++) {

					// Get item
					AudioItem item = playlist.getItem(i);
					if (item == null) continue;

					String itemKey = item.getUri();

					// Get cache info if it exists
					if (cacheService.isKnown(itemKey)) {

						// Get cache item and check if cache file exists on disk
						CacheItem cacheItem = cacheService.getItem(itemKey);
						if (cacheItem.isDownloaded()) {

							// Check if cache needs to be deleted due to storage condition
							if (!storageMounted || !audio.isCached(itemKey)) {
								cacheService.setDownloaded(itemKey, false);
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
