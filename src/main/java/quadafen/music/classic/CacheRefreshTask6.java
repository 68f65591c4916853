package quadafen.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask6 extends AsyncTask {
    Audio66957 player;

    protected final Object doInBackground(Object params[]) {
        if(player.playlist == null || player.audioCacheService == null) {
            return new Boolean(false);
        }
        boolean changed = false;
        // Storage and network state are read once, so the whole pass uses the same snapshot.
        boolean storageMounted = NetworkUtil.isStorageMounted();
        boolean online = NetworkUtil.isOnline();
        if(player.audioService != null) {
            // Only when the service is playing this playlist is its current item treated as live;
            // otherwise an empty item matches nothing.
            boolean isCurrentPlaylist = player.playlist.isSameAs(player.audioService
                    .getPlaylist());
            AudioItem audioitem = isCurrentPlaylist ? player.audioService
                    .getCurrentItem() : AudioItem.empty();
            int j = player.playlist.size();
            // Cancellation is checked on each item, so a cancelled task can leave the list partly
            // updated.
            for(int k = 0; k < j && !isCancelled(); k++) {
                Object obj = player.playlist.getItem(k);
                if(obj == null) {
                    continue;
                }
                String s = ((AudioItem) (obj)).getUrl();
                boolean isCurrentItem = ((AudioItem) (obj)).isSameItem(audioitem);
                if(player.audioCacheService.contains(s)) {
                    CacheItem cacheitem = player.audioCacheService.get(s);
                    if(cacheitem.isCached()) {
                        // The cached flag is kept only when storage is mounted and the track is
                        // protected.
                        boolean keepCached = false;
                        if(storageMounted && Audio66957
                                .isTrackProtected(player, s)) {
                            keepCached = true;
                        }
                        if(!keepCached) {
                            player.audioCacheService.setCached(s, false);
                            changed = true;
                        }
                    }
                    CacheState cachestate = cacheitem
                            .getState();
                    // QUEUED items are sent to the download queue only while online, and only when
                    // they are cacheable and not local.
                    if(online
                            && cachestate == CacheState.QUEUED) {
                        if(((AudioItem) (obj)).isCacheable()) {
                            if(!((AudioItem) (obj)).getSource().isLocal()) {
                                player.audioCacheService.requestDownload(
                                        ((AudioItem) (obj))
                                        .getUrl(), false, false);
                            }
                        }
                    } else if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING)
                            && (!isCurrentPlaylist || !isCurrentItem)) {
                        player.audioCacheService.setState(s,
                                CacheState.STOPPED);
                        changed = true;
                    }
                }
                // The current item's real state is written last, after the reset above.
                if(isCurrentPlaylist && isCurrentItem) {
                    if(player.audioService.isPlaying()) {
                        if(player.audioService.isStreaming()) {
                            player.audioCacheService.setState(s,
                                    CacheState.STREAMING);
                        } else {
                            player.audioCacheService.setState(s,
                                    CacheState.PLAYING);
                        }
                        changed = true;
                    } else if(player.audioService.isPaused()) {
                        player.audioCacheService.setState(s,
                                CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
        } else {
            // Without a service, only the cached flags are updated.
            int i = player.playlist.size();
            for(int l = 0; l < i && !isCancelled(); l++) {
                Object obj = player.playlist.getItem(l);
                if(obj == null) {
                    continue;
                }
                String s = ((AudioItem) (obj)).getUrl();
                if(player.audioCacheService.contains(s)) {
                    CacheItem cacheitem = player.audioCacheService
                            .get(s);
                    if(cacheitem.isCached()) {
                        boolean keepCached = false;
                        if(storageMounted && Audio66957
                                .isTrackProtected(player, s)) {
                            keepCached = true;
                        }
                        if(!keepCached) {
                            player.audioCacheService
                            .setCached(s, false);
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
        // No adapter refresh after cancellation.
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
