/*
 * Brings the cache service's entries for the activity's playlist in line with storage, network and
 * playback state on a background thread. Each item is keyed by its URI. The task drops downloaded
 * flags that fail the isCached check, starts queued downloads for cacheable non-local items when
 * online and stops stale playing or streaming entries. It then marks the service's current item as
 * streaming, playing or paused. If no audio service is bound, only the downloaded flags are
 * reconciled. onPostExecute notifies the list adapter when the returned Boolean is true and the
 * task was not cancelled.
 */
package quadafen.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
    Audio66847 activity;

    /**
     * The activity is fixed at construction; every step reads its playlist, cacheService and
     * audioService fields live, so they may change between items.
     */
    CacheSyncTask(Audio66847 activity) {
        this.activity = activity;
    }

    protected final Object doInBackground(Object[] objArr) {
        // Nothing to reconcile without both a playlist and a cache service, so it reports no
        // change.
        if (this.activity.playlist == null || this.activity.cacheService == null) {
            if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return new Boolean(false);
        }
        boolean changed;
        // Both checks are taken once before the loop, giving all items one consistent view of
        // storage and connectivity.
        boolean storageMounted = NetworkUtil.isStorageMounted();
        boolean online = NetworkUtil.isOnline();
        if (this.activity.audioService != null) {
            // isSamePlaylist decides whether the service's current item belongs here; if not,
            // AudioItem.empty() stands in so no item matches it.
            boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
            AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
            int count = this.activity.playlist.size();
            changed = false;
            // Stops between items once cancelled; earlier updates to the cache service are not
            // rolled back.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = this.activity.playlist.getItem(i);
                if (item != null) {
                    String key = item.getUri();
                    boolean isCurrent = item.isSameAs(currentItem);
                    if (this.activity.cacheService.isKnown(key)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(key);
                        // An entry stays downloaded only with storage mounted and if it is the item being
                        // played; anything else is cleared.
                        if (cacheItem.isDownloaded() && !(storageMounted && this.activity.isCached(key))) {
                            this.activity.cacheService.setDownloaded(key, false);
                            changed = true;
                        }
                        CacheState state = cacheItem.getState();
                        // Queued entries start caching only when online, and only if the item is
                        // cacheable and its source is not already available.
                        if (online && state == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.getType().isLocal()) {
                                this.activity.cacheService.download(item.getUri(), false, false);
                            }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                            this.activity.cacheService.setStatus(key, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // Status is written only while the service plays or is paused; a stopped
                    // service leaves the current entry's status as it was.
                    if (samePlaylist && isCurrent) {
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.cacheService.setStatus(key, CacheState.STREAMING);
                                changed = true;
                            } else {
                                this.activity.cacheService.setStatus(key, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (this.activity.audioService.isPaused()) {
                            this.activity.cacheService.setStatus(key, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            int count = this.activity.playlist.size();
            changed = false;
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = this.activity.playlist.getItem(i);
                if (item != null) {
                    String key = item.getUri();
                    if (this.activity.cacheService.isKnown(key) && this.activity.cacheService.getItem(key).isDownloaded() && !(storageMounted && this.activity.isCached(key))) {
                        this.activity.cacheService.setDownloaded(key, false);
                        changed = true;
                    }
                }
            }
        }
        // The Boolean is true if any setDownloaded or setStatus call was made in this pass.
        return new Boolean(changed);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object obj) {
        boolean changed = true;
        Boolean bool = (Boolean) obj;
        // Redraws only for a finished, uncancelled task that reported a change and only if the
        // list has an adapter.
        if (!isCancelled()) {
            if (!bool.booleanValue()) {
                changed = false;
            }
            if (changed) {
                BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
