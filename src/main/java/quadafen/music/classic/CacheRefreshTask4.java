/*
 * Walks the activity's playlist on a background thread and brings each track's cache entry into
 * line with storage state and with what the playback service is doing. With the playback service
 * bound, it clears download flags for files that can no longer be reached and starts downloads for
 * queued tracks when online. It also resets stale PLAYING or STREAMING marks and sets the current
 * track's status from the service. Without the service, only the download flags are checked.
 * doInBackground returns a Boolean telling whether any entry changed, and onPostExecute reads it
 * on the UI thread to redraw the list.
 */
package quadafen.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask4 extends AsyncTask<Object,Object,Object> {
    Audio66963 audio;

    CacheRefreshTask4(Audio66963 audio) {
        this.audio = audio;
    }

    protected final Object doInBackground(Object[] params) {
        String url;
        boolean isCurrent;
        boolean changed = false;
        // Both the playlist and the cache service are required; if either is null, no entry is
        // touched and the result is false.
        if((this.audio.playlist != null) && (this.audio.audioCacheService != null)) {
            // Storage and network state are sampled once before the loop, so a change during the
            // walk is seen only on the next run.
            boolean storageAvailable = NetworkUtil.isStorageMounted();
            boolean networkAvailable = NetworkUtil.isOnline();
            if(this.audio.audioService != null) {
                // samePlaylist tells whether the service holds this activity's playlist; when it
                // does not, an empty item is compared instead of the service's current track.
                boolean samePlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                AudioItem currentItem;
                if(samePlaylist) {
                    currentItem = this.audio.audioService.getCurrentItem();
                }
                else {
                    currentItem = AudioItem.empty();
                }

                int count = this.audio.playlist.size();
                int i = 0;
                while(true) {
                    // Cancellation is polled before each item so a cancelled run stops early;
                    // changes already made stay in place, though onPostExecute ignores them.
                    if((i >= count) || (this.isCancelled())) {
                        break;
                    }

                    AudioItem item = this.audio.playlist.getItem(i);
                    if(item != null) {
                        url = item.getUri();
                        isCurrent = item.isSameAs(currentItem);
                        if(this.audio.audioCacheService.isKnown(url)) {
                            CacheItem cacheItem = this.audio.audioCacheService.getItem(url);
                            // A cached entry whose file can no longer be reached is no longer downloaded
                            if(cacheItem.isDownloaded()) {
                                if((!storageAvailable) || (!this.audio.isTrackCached(url))) {
                                    this.audio.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }

                            CacheState status = cacheItem.getState();
                            // A queued track is handed to download only when online, cacheable and
                            // of a non-local type; starting a download does not set changed, so it
                            // causes no redraw by itself.
                            if((networkAvailable) && (status == CacheState.QUEUED)) {
                                if((item.isCacheable()) && !item.getType().isLocal()) {
                                    this.audio.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if((status == CacheState.PLAYING) || (status == CacheState.STREAMING)) {
                            	if(!samePlaylist || !isCurrent) {
                            		this.audio.audioCacheService.setStatus(url, CacheState.STOPPED);
                            		changed = true;
                            	}
                            }
                        }

                        // The current track takes its status from the service even when the cache
                        // service did not know its URL. changed is set on each such assignment
                        // whether or not the status differed, so every run while playing or paused
                        // causes a redraw; a stopped service leaves the status as it was.
                        if((samePlaylist) && (isCurrent)) {
                        	if(this.audio.audioService.isPlaying()) {
        						if(this.audio.audioService.isStreaming()) {
        							this.audio.audioCacheService.setStatus(url, CacheState.STREAMING);
        							changed = true;
        						}
        						else {
        							this.audio.audioCacheService.setStatus(url, CacheState.PLAYING);
        							changed = true;
        						}
        					}
        					else if(this.audio.audioService.isPaused()) {
        						this.audio.audioCacheService.setStatus(url, CacheState.PAUSED);
        						changed = true;
        					}
                        }
                    }

                    ++i;
                }
            }
            else {
                // Without the playback service only the download flag is reconciled: for example,
                // with storage unmounted, every known entry marked downloaded is set to not
                // downloaded and changed becomes true.
                int count = this.audio.playlist.size();
                int i = 0;
                while(i < count) {
                    CacheItem cacheItem;
                    AudioItem item;
                    if(this.isCancelled()) {
                        break;
                    }

                    item = this.audio.playlist.getItem(i);
                    if(item == null) {
                        ++i;
                        continue;
                    }

                    url = item.getUri();
                    if(!this.audio.audioCacheService.isKnown(url)) {
                        ++i;
                        continue;
                    }

                    cacheItem = this.audio.audioCacheService.getItem(url);
                    if(!cacheItem.isDownloaded()) {
                        ++i;
                        continue;
                    }
                    else if((storageAvailable) && (this.audio.isTrackCached(url))) {
                        ++i;
                        continue;
                    }

                    this.audio.audioCacheService.setDownloaded(url, false);
                    changed = true;
                    ++i;
                }
            }
        }
        else if(this.audio.playlist != null) {
            AudioCacheService cacheService = this.audio.audioCacheService;
        }

        return new Boolean(changed);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object result) {
        // No redraw if the task was cancelled or nothing changed; the adapter may also be null
        // when no list is attached.
        if(!this.isCancelled() && ((((Boolean)result)).booleanValue())) {
            BaseAdapter listAdapter = (BaseAdapter)this.audio.getListAdapter();
            if(listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
