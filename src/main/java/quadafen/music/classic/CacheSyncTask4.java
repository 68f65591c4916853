/*
 * Background pass that brings the cache service's entries for Audio66956's playlist in line with
 * reality. A downloaded flag is dropped unless storage is mounted and player.isCached confirms the
 * URI. Queued, cacheable, non-local items are sent to download while online. Any PLAYING or
 * STREAMING entry that is not the service's current item becomes STOPPED. The result Boolean says
 * whether anything changed, and onPostExecute uses it to refresh the list adapter unless the task
 * was cancelled. Fields on the player are read directly from the worker thread with no locking.
 */
package quadafen.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask4 extends AsyncTask {
    Audio66956 player;

    CacheSyncTask4(Audio66956 player) {
        this.player = player;
    }

    protected final Object doInBackground(Object params[]) {
        // Skip expensive work if playlist or cache service isn't available
        if(player.playlist == null || player.audioCacheService == null) {
            return new Boolean(false);
        }
        boolean changed = false;
        // Mount and connectivity status are read once per run, so the whole pass uses the same
        // snapshot.
        boolean storageMounted = NetworkUtil.isStorageMounted();
        boolean online = NetworkUtil.isOnline();
        if(player.audioService != null) {
            // Items only count as current when the player's playlist matches the service's;
            // otherwise AudioItem.empty() takes the place of the current item.
            boolean isCurrentPlaylist = player.playlist.isSamePlaylist(player.audioService
                    .getPlaylist());
            AudioItem audioitem = isCurrentPlaylist ? player.audioService
                    .getCurrentItem() : AudioItem.empty();
            int j = player.playlist.size();
            // The size is fixed at loop start. The cancel check runs per item, and null slots are
            // skipped.
            for(int k = 0; k < j && !isCancelled(); k++) {
                Object obj = player.playlist.getItem(k);
                if(obj == null) {
                    continue;
                }
                String s = ((AudioItem) (obj)).getUri();
                boolean isCurrentItem = ((AudioItem) (obj)).isSameAs(audioitem);
                // Unknown URIs are not touched by the cache checks, but the current-item block
                // after this one still writes their play state.
                if(player.audioCacheService.isKnown(s)) {
                    CacheItem cacheitem = player.audioCacheService.getItem(s);
                    if(cacheitem.isDownloaded()) {
                        boolean keepCached = false;
                        // The downloaded flag is kept only when both tests pass. For example, a
                        // mounted card whose file isCached rejects still clears the flag and sets
                        // changed.
                        if(storageMounted && player
                                .isCached(s)) {
                            keepCached = true;
                        }
                        if(!keepCached) {
                            player.audioCacheService.setDownloaded(s, false);
                            changed = true;
                        }
                    }
                    CacheState cachestate = cacheitem
                            .getState();
                    // Read negated: a queued item while online goes to the else branch and may
                    // start a download. Every other combination falls into the stale-mark check.
                    if(!online
                            || cachestate != CacheState.QUEUED) {
                        // A playing or streaming mark left on an item that is not currently
                        // playing in this playlist is set back to STOPPED.
                        if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING)
                                && (!isCurrentPlaylist || !isCurrentItem)) {
                            player.audioCacheService
                            .setStatus(s, CacheState.STOPPED);
                            changed = true;
                        }
                    } else
                        if(((AudioItem) (obj)).isCacheable()) {
                            // Local types are never sent for download. Queuing a download alone
                            // leaves changed false.
                            if(!((AudioItem) (obj)).getType().isLocal()) {
                                player.audioCacheService.download(
                                        ((AudioItem) (obj))
                                        .getUri(), false, false);
                            }
                        }
                }
                // The live state overwrites whatever the earlier checks wrote for the current
                // item. Since changed is set even when the state did not move, a playing or paused
                // item makes every run report a change.
                if(isCurrentPlaylist && isCurrentItem) {
                    if(player.audioService.isPlaying()) {
                        if(player.audioService.isStreaming()) {
                            player.audioCacheService.setStatus(s,
                                    CacheState.STREAMING);
                        } else {
                            player.audioCacheService.setStatus(s,
                                    CacheState.PLAYING);
                        }
                        changed = true;
                    } else if(player.audioService.isPaused()) {
                        player.audioCacheService.setStatus(s,
                                CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
        } else {
            int i = player.playlist.size();
            // Single pass without playback calls
            for(int l = 0; l < i && !isCancelled(); l++) {
                Object obj = player.playlist.getItem(l);
                if(obj == null) {
                    continue;
                }
                String s = ((AudioItem) (obj)).getUri();
                if(player.audioCacheService.isKnown(s)) {
                    CacheItem cacheitem = player.audioCacheService
                            .getItem(s);
                    if(cacheitem.isDownloaded()) {
                        boolean keepCached = false;
                        if(storageMounted && player
                                .isCached(s)) {
                            keepCached = true;
                        }
                        if(!keepCached) {
                            player.audioCacheService.setDownloaded(s, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object obj) {
        Boolean result = (Boolean) obj;
        // A cancelled run is ignored. A true result redraws the list through notifyDataSetChanged
        // if an adapter is set.
        if(isCancelled())
            return;
        if(result.booleanValue()) {
            BaseAdapter baseadapter = (BaseAdapter) player
                    .getListAdapter();
            if(baseadapter != null) {
                baseadapter.notifyDataSetChanged();
            }
        }
    }
}
