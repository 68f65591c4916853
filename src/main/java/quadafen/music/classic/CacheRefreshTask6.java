/*
 * Reconciles the player's playlist with the audio cache service off the UI thread. A downloaded
 * mark is cleared when storage is unmounted or player.isCached rejects the URI. While online,
 * queued remote items start downloading. PLAYING or STREAMING marks are moved onto the item the
 * playback service is actually on. doInBackground reads the player's shared fields without locking
 * and returns a Boolean for whether any cache entry changed. onPostExecute then redraws the list
 * adapter on the UI thread. With no playback service bound, only the downloaded marks are checked.
 */
package quadafen.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask6 extends AsyncTask {
    Audio66957 player;

    CacheRefreshTask6(Audio66957 audio) {
        player = audio;
    }

    protected final Object doInBackground(Object params[]) {
        // Returning false lets the task finish normally and skip the adapter refresh when either
        // the playlist or the cache service is missing.
        if(player.playlist == null || player.audioCacheService == null) {
            return new Boolean(false);
        }
        boolean changed = false;
        // Storage and network are each sampled once before the loop, so a change during the loop
        // is only seen by a later run.
        boolean storageMounted = NetworkUtil.isStorageMounted();
        boolean online = NetworkUtil.isOnline();
        if(player.audioService != null) {
            // When the service plays a different playlist, items are compared against
            // AudioItem.empty() instead of the service's current item.
            boolean isCurrentPlaylist = player.playlist.isSamePlaylist(player.audioService
                    .getPlaylist());
            AudioItem audioitem = isCurrentPlaylist ? player.audioService
                    .getCurrentItem() : AudioItem.empty();
            int j = player.playlist.size();
            // The size is read once. isCancelled is tested before each item, so a cancel stops the
            // work between items. Null entries are skipped.
            for(int k = 0; k < j && !isCancelled(); k++) {
                Object obj = player.playlist.getItem(k);
                if(obj == null) {
                    continue;
                }
                String s = ((AudioItem) (obj)).getUri();
                boolean isCurrentItem = ((AudioItem) (obj)).isSameAs(audioitem);
                // Only URIs the cache service already knows are reconciled here. The current-item
                // block below runs for known and unknown URIs alike.
                if(player.audioCacheService.isKnown(s)) {
                    CacheItem cacheitem = player.audioCacheService.getItem(s);
                    if(cacheitem.isDownloaded()) {
                        // A downloaded mark survives only if storage is mounted and
                        // player.isCached accepts the URI. For example, with storage unmounted
                        // every downloaded entry is cleared and changed becomes true.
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
                    CacheState cachestate = cacheitem
                            .getState();
                    // A queued item starts downloading only while online, and only if it is
                    // cacheable and its type is not local. Starting a download does not set
                    // changed.
                    if(online
                            && cachestate == CacheState.QUEUED) {
                        if(((AudioItem) (obj)).isCacheable()) {
                            if(!((AudioItem) (obj)).getType().isLocal()) {
                                player.audioCacheService.download(
                                        ((AudioItem) (obj))
                                        .getUri(), false, false);
                            }
                        }
                    } else if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING)
                            && (!isCurrentPlaylist || !isCurrentItem)) {
                        // A PLAYING or STREAMING mark on any item other than the service's current
                        // item in the current playlist is stale, so it is reset to STOPPED.
                        player.audioCacheService.setStatus(s,
                                CacheState.STOPPED);
                        changed = true;
                    }
                }
                // The live service state is written after the stale reset, so it has the last
                // word: STREAMING or PLAYING while playing, PAUSED when paused, untouched
                // otherwise. Because changed is set even when the state was already the same,
                // every run returns true while something plays or is paused.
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
            // Without a playback service no item can be current, so play states are left alone and
            // only the downloaded marks are checked.
            int i = player.playlist.size();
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
                            player.audioCacheService
                            .setDownloaded(s, false);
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
        // A cancelled task drops its result. Otherwise true triggers notifyDataSetChanged so the
        // rows redraw with the new cache states, and a missing adapter is simply skipped.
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
