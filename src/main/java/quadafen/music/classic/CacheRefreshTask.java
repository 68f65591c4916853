/*
 * Walks the player's playlist on a background thread and reconciles each track's cache record with
 * storage, connectivity and live playback state. If any record changed, onPostExecute refreshes
 * the list adapter on the main thread. doInBackground reads the player's shared playlist,
 * audioCacheService and audioService fields and returns a Boolean that onPostExecute consumes. The
 * player field has to be assigned before the task is executed, because the constructor leaves it
 * null.
 */
package quadafen.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
    Audio66821 player;

    CacheRefreshTask() {
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // Both branches return false, so without a playlist or a cache service no record is
        // touched and the adapter is not refreshed.
        if (player.playlist == null || player.audioCacheService == null) {
            if (player.playlist == null || player.audioCacheService == null) {
                return new Boolean(false);
            } else {
                return new Boolean(false);
            }
        } else {
            // Used as a flag. It is set to 1 whenever any cache record is written, so the result
            // is true if at least one change happened.
            int changed = 0;
            boolean storageMounted = NetworkUtil.isStorageMounted();
            boolean autoDownloadEnabled = NetworkUtil.isOnline();
            if (player.audioService != null) {
                // When the service is playing this same playlist, its current item is compared
                // with each entry. Otherwise AudioItem.empty() is used, and the current-track
                // marking below is skipped anyway because playlistPlaying is false.
                boolean playlistPlaying = player.playlist.isSameAs(player.audioService.getPlaylist());
                AudioItem currentAudioItem = playlistPlaying ? player.audioService.getCurrentItem() : AudioItem.empty();
                int playlistSize = player.playlist.size();
                int index = 0;

                // Stops early once the task is cancelled, and entries already processed keep their
                // changes.
                while (index < playlistSize && !isCancelled()) {
                    AudioItem tmpItem = player.playlist.getItem(index);
                    if (tmpItem != null) {
                        String tmpKey = tmpItem.getKey();
                        boolean equalsCurrent = tmpItem.isSameAs(currentAudioItem);
                        if (player.audioCacheService.isKnown(tmpKey)) {
                            CacheItem cachedItem = player.audioCacheService.getItem(tmpKey);
                            // Without mounted storage, every downloaded flag is cleared; with it, the
                            // player's check for the track decides.
                            if (cachedItem.isDownloaded() &&
                                    (!storageMounted || !Audio66821.isTrackPlaying(player, tmpKey))) {
                                player.audioCacheService.setDownloaded(tmpKey, false);
                                changed = 1;
                            }

                            CacheState cachedState = cachedItem.getState();
                            // A queued record starts a download only when online, when the item is
                            // downloadable and when its source is not local. A queued record while
                            // offline falls to the next check, which leaves it unchanged because
                            // QUEUED is neither PLAYING nor STREAMING. Starting a download does
                            // not set changed.
                            if (autoDownloadEnabled && cachedState == CacheState.QUEUED) {
                                if (tmpItem.isDownloadable() && !tmpItem.getSource().isLocal())
                                    player.audioCacheService.download(tmpItem.getKey(), false, false);
                            } else if ((cachedState != CacheState.PLAYING) &&
                                    (cachedState != CacheState.STREAMING) ||
                                    (playlistPlaying && equalsCurrent)) {
                                // state unchanged
                            } else {
                                // Reached only for a PLAYING or STREAMING record that is not the
                                // track the service is currently playing from this playlist. Such
                                // states are reset to STOPPED.
                                player.audioCacheService.setStatus(tmpKey, CacheState.STOPPED);
                                changed = 1;
                            }
                        }

                        // mark the current track with the live playback state
                        if (playlistPlaying && equalsCurrent) {
                            // A current track that is neither playing nor paused keeps whatever
                            // state the earlier checks left.
                            if (player.audioService.isPlaying()) {
                                if (player.audioService.isStreaming()) {
                                    player.audioCacheService.setStatus(tmpKey, CacheState.STREAMING);
                                    changed = 1;
                                } else {
                                    player.audioCacheService.setStatus(tmpKey, CacheState.PLAYING);
                                    changed = 1;
                                }
                            } else if (player.audioService.isPaused()) {
                                player.audioCacheService.setStatus(tmpKey, CacheState.PAUSED);
                                changed = 1;
                            }
                        }
                    }
                    ++index;
                }
                return new Boolean(changed == 1);
            } else {
                // Without a player service, only the downloaded flags are reconciled and playback
                // states are left as they are.
                int playlistSize = player.playlist.size();
                int index = 0;
                while (index < playlistSize && !isCancelled()) {
                    AudioItem tmpItem = player.playlist.getItem(index);
                    if (tmpItem != null) {
                        String tmpKey = tmpItem.getKey();
                        if (player.audioCacheService.isKnown(tmpKey)) {
                            CacheItem cachedItem = player.audioCacheService.getItem(tmpKey);
                            if (cachedItem.isDownloaded() &&
                                    (!storageMounted || !Audio66821.isTrackPlaying(player, tmpKey))) {
                                player.audioCacheService.setDownloaded(tmpKey, false);
                                changed = 1;
                            }
                        }
                    }
                    ++index;
                }
            }
            return new Boolean(changed == 1);
        }
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object data) {
        // doInBackground returns a Boolean on every path, and a cancelled task skips the refresh.
        Boolean dataChanged = (Boolean) data;
        if (!isCancelled() && dataChanged.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)player.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
