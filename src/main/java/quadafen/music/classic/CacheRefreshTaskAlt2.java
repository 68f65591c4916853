/*
 * Background pass that aligns the cache service's records for each item of an Audio66890 playlist
 * with storage, network and playback state, using activity.isCached as the storage check.
 * doInBackground walks the playlist. It clears downloaded flags that fail that check, starts
 * downloads for queued remote items when online, stops non-current items still marked playing or
 * streaming, and copies the current item's live state from the playback service. The returned flag
 * tells onPostExecute, on the UI thread, whether to refresh the list adapter. The activity field
 * has no constructor and must be assigned before execute.
 */
package quadafen.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTaskAlt2 extends AsyncTask {

    /**
     * Target activity; its playlist and both services are read from the worker thread without
     * locking.
     */
    Audio66890 activity;

    @Override
    protected Object doInBackground(Object[] args) {
        boolean updated = false;
        // With no playlist or no cache service nothing is checked, false is returned and the
        // adapter is left alone.
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Storage and network state are read once per pass; later changes are picked up only
            // on the next run.
            boolean storageMounted = NetworkUtil.isStorageMounted();
            boolean online = NetworkUtil.isOnline();
            boolean isCurrentItem;
            AudioItem currentItem;
            if (activity.audioService != null) {
                // isCurrentItem is true only when the service holds this same playlist, and it
                // gates every state copy below.
                isCurrentItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another playlist, currentItem is AudioItem.empty(), so no
                // item is treated as current.
                currentItem = isCurrentItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // isCancelled is tested before each item, so cancelling stops the walk between
                // items and keeps changes already made.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getUri();
                        // isCurrent compares the item with the service's current item; both flags
                        // must hold for an item to count as the playing one.
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isKnown(id)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(id);
                            // The downloaded flag is cleared unless storage is mounted and the
                            // track is active.
                            if (cacheItem.isDownloaded() && !(storageMounted && activity.isCached(id))) {
                                activity.audioCacheService.setDownloaded(id, false);
                                updated = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // Queued items are handed on only when online; this branch never
                            // sets updated.
                            if (online && cacheState == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getType().isLocal()) {
                                    activity.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isCurrentItem || !isCurrent)) {
                                // Example: an item marked STREAMING when the service plays a
                                // different playlist has isCurrentItem false, so it is set to
                                // STOPPED and updated becomes true.
                                activity.audioCacheService.setStatus(id, CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current item takes STREAMING, PLAYING or PAUSED from the service; if
                        // neither isPlaying() nor isPaused() holds, its state is left as is.
                        if (isCurrentItem && isCurrent) {
                            // Example: for the current item while the service plays a local file,
                            // the state becomes PLAYING and updated is set even if it already was
                            // PLAYING.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(id, CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    activity.audioCacheService.setStatus(id, CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(id, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // With no playback service, only the downloaded flags are checked; cache states are not
                // changed.
                int count = activity.playlist.size();
                for (int j = 0; j < count && !isCancelled(); j++) {
                    AudioItem item = activity.playlist.getItem(j);
                    if (item != null) {
                        String id = item.getUri();
                        if (activity.audioCacheService.isKnown(id)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(id);
                            if (cacheItem.isDownloaded() && !(storageMounted && activity.isCached(id))) {
                                activity.audioCacheService.setDownloaded(id, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
        }
        // Boxed because the raw AsyncTask hands results over as Object; onPostExecute casts it
        // back.
        return new Boolean(updated);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean updated = (Boolean) result;
        // updated is auto-unboxed; the adapter is notified only after a pass that changed a record
        // and was not cancelled.
        if (!isCancelled() && updated) {
            // getListAdapter must return a BaseAdapter, or this cast throws.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
