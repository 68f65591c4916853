/*
 * Reconciles the cache service's per-item records with an Audio66936 playlist on a background
 * thread, then has the list adapter redraw on the UI thread if any record changed. For each item
 * the cache knows, it clears downloaded flags that no longer hold and starts downloads for queued
 * remote items when online. When a player service is bound and plays this same playlist, it also
 * moves stale PLAYING or STREAMING marks to STOPPED and writes the player's live state onto the
 * current item. The activity field must be set before execute, because every step reads it.
 */
package quadafen.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background sync task for Audio66936.
 */
final class CacheSyncTaskV2 extends AsyncTask
{
    /**
     * No constructor sets this, so the caller assigns it before execute; every callback
     * dereferences it.
     */
    Audio66936 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(final Object result)
    {
        // doInBackground returns a Boolean on every path, so the cast and unboxing hold.
        final Boolean updated = (Boolean)result;

        // A cancelled task or a pass that changed nothing leaves the list alone; only a true
        // result triggers a redraw.
        if (!isCancelled() && updated.booleanValue())
        {
            // The cast requires the activity's list adapter to extend BaseAdapter.
            final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final Object doInBackground(final Object[] parms)
    {
        // Set by each setDownloaded or setStatus call below; starting a download does not count as
        // a change.
        boolean modified = false;

        // Without a playlist or a bound cache service there is nothing to reconcile, and the task
        // returns false.
        if ((activity.playlist == null) || (activity.audioCacheService == null))
        {
            if (activity.playlist != null)
            {
                if (activity.audioCacheService == null)
                {
                }
            }
        }
        else
        {
            // Both checks are read once per run, so a mount or network change during the loop only
            // takes effect on the next run.
            final boolean storageMounted = NetworkUtil.isStorageMounted();
            final boolean downloadAllowed = NetworkUtil.isOnline();

            boolean playingPlaylist;
            AudioItem currentItem;

            // With no player service bound, only the downloaded-flag check in the else branch is
            // done, and queued or play states are left untouched.
            if (activity.audioService != null)
            {
                // Both later uses of itemIsPlaying also require playingPlaylist, so when the
                // player holds another playlist the comparison with AudioItem.empty() never
                // decides anything.
                playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                if (playingPlaylist)
                {
                    currentItem = activity.audioService.getCurrentItem();
                }
                else
                {
                    currentItem = AudioItem.empty();
                }

                final int size = activity.playlist.size();

                // Cancellation is checked before each item, so a cancel ends the pass mid-list and
                // keeps the writes made so far.
                for (int i = 0; (i < size) && !isCancelled(); i++)
                {
                    final AudioItem audioItem = activity.playlist.getItem(i);

                    // Null slots in the playlist are skipped.
                    if (audioItem != null)
                    {
                        final String itemId = audioItem.getUri();
                        final boolean itemIsPlaying = audioItem.isSameAs(currentItem);

                        // Items the cache service does not know skip the cache checks but still
                        // reach the live-state step below.
                        if (activity.audioCacheService.isKnown(itemId))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(itemId);

                            if (cacheItem.isDownloaded())
                            {
                                // A downloaded flag survives only if storage is mounted and the
                                // activity keeps the item.
                                if (!storageMounted || !activity.isCached(itemId))
                                {
                                    activity.audioCacheService.setDownloaded(itemId, false);
                                    modified = true;
                                }
                            }

                            final CacheState cacheState = cacheItem.getState();

                            // Example: online with a QUEUED, cacheable, non-local item starts a
                            // download; a local or non-cacheable item stays queued. Offline, a
                            // QUEUED item does not match the else-if either, so it is left as is.
                            if (downloadAllowed && cacheState == CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() && !audioItem.getType().isLocal())
                                {
                                    activity.audioCacheService.download(audioItem.getUri(), false, false);
                                }
                            }
                            else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark on any row that is not the player's
                                // current item in this playlist becomes STOPPED.
                                if (!playingPlaylist || !itemIsPlaying)
                                {
                                    activity.audioCacheService.setStatus(itemId, CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // For the current row the player decides the mark: playing and streaming
                        // gives STREAMING, playing otherwise gives PLAYING, paused gives PAUSED,
                        // and any other player state writes nothing. modified is set even when the
                        // mark was already the same.
                        if (playingPlaylist)
                        {
                            if (itemIsPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(itemId, CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemId, CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(itemId, CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a player only stale downloaded flags are cleared, by the same storage
                // and isCached rule as above.
                final int size = activity.playlist.size();

                for (int i = 0; (i < size) && !isCancelled(); i++)
                {
                    final AudioItem audioItem = activity.playlist.getItem(i);

                    if (audioItem != null)
                    {
                        final String itemId = audioItem.getUri();

                        if (activity.audioCacheService.isKnown(itemId) && activity.audioCacheService.getItem(itemId).isDownloaded())
                        {
                            if (!storageMounted || !activity.isCached(itemId))
                            {
                                activity.audioCacheService.setDownloaded(itemId, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
        }

        return new Boolean(modified);
    }
}
