package quadafen.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// This class defines a task to synchronize the status of the cache
// with the current playlist and player states. Specifically, if
// the service is active, the task ensures the active playlist item
// is marked as "playing" in the cache-- not "queued" or "stopped."
// In either case it releases downloaded items unless they are
// pinned while wifi is enabled. If the service is active and the
// network allows it, the task also downloads any items that are in
// the "queued" state and that are marked as downloadable.
final class CacheSyncTask2 extends AsyncTask
{
    /**
     * Must be assigned before execute; doInBackground reads it without a null check.
     */
    Audio66929 audio;

    // Constructor
    CacheSyncTask2()
    {
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        boolean reportChanges = false;

        // Don't bother doing anything if we don't have the required items
        if ( audio.playlist == null || audio.audioCacheService == null )
        {
            if ( audio.playlist != null )
                ;

            reportChanges = false;

        }
        else
        {

            // Assess the state of storage and networking
            final boolean storageMounted = NetworkUtil.isStorageMounted();
            final boolean online = NetworkUtil.isOnline();

            // Check to see if the service is playing or paused
            if ( audio.audioService != null )
            {
                // Get the current playlist and the item it is playing
                Playlist currentPlaylist = audio.audioService.getPlaylist();
                // When the service plays another playlist, an empty item stands in as the current
                // one, so no item counts as active.
                boolean sameCurrentPlaylist = audio.playlist.isSamePlaylist(currentPlaylist);
                AudioItem currentItem;
                if ( sameCurrentPlaylist )
                    currentItem = audio.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();

                // Iterate over all items in the current playlist
                final int itemCount = audio.playlist.size();
                // Checks for cancellation on each item so a cancelled sync stops partway through.
                for ( int i = 0; i < itemCount && !isCancelled(); i++ )
                {
                    // Grab the audio item that we're on
                    AudioItem item = audio.playlist.getItem(i);
                    if ( item != null )
                    {

                        // Grab the identity of the current item
                        String identity = item.getUri();

                        // Determine if the current item is the active item
                        boolean isActive = item.isSameAs(currentItem);

                        // Check if the current item is known to the cache
                        if ( audio.audioCacheService.isKnown(identity) )
                        {
                            // Grab the current item from the cache
                            CacheItem cacheItem = audio.audioCacheService.getItem(identity);

                            // Release downloaded items unless they are pinned while wifi is enabled
                            if ( cacheItem.isDownloaded() )
                            {
                                boolean pinned = false;
                                // Without mounted storage, every downloaded item is released. The pinned
                                // check runs only when it is mounted.
                                if ( !storageMounted || !( pinned = Audio66929.isCached(audio, identity) ) )
                                { // set as not downloaded.
                                    audio.audioCacheService.setDownloaded(identity, false);
                                    reportChanges = true;
                                }
                            }

                            // Download queued items when the network allows it
                            CacheState status = cacheItem.getState();

                            // Queued items download only when online and the
                            // source is remote.
                            if ( online && status == CacheState.QUEUED )
                            {
                                if ( item.isCacheable() && !item.getType().isLocal() )
                                {
                                    audio.audioCacheService.download(item.getUri(), false, false);
                                }
                            } // playing or streaming state for an item that isn't active--stop it
                            else if ( status == CacheState.PLAYING || status == CacheState.STREAMING )
                            {
                                // Stale PLAYING or STREAMING marks are cleared from every item
                                // except the active one.
                                if ( !sameCurrentPlaylist || !isActive )
                                {
                                    audio.audioCacheService.setStatus(identity, CacheState.STOPPED);
                                    reportChanges = true;
                                }
                            }
                        }

                        // Mirror the player state onto the active item
                        if ( sameCurrentPlaylist && isActive )
                        {
                            if ( audio.audioService.isPlaying() )
                            {
                                if ( audio.audioService.isStreaming() )
                                {
                                    audio.audioCacheService.setStatus(identity, CacheState.STREAMING);
                                    reportChanges = true;
                                }
                                else
                                {
                                    audio.audioCacheService.setStatus(identity, CacheState.PLAYING);
                                    reportChanges = true;
                                }
                            }
                            else if ( audio.audioService.isPaused() )
                            {
                                audio.audioCacheService.setStatus(identity, CacheState.PAUSED);
                                reportChanges = true;
                            }
                        }
                    }

                }
            }
            else
            {

                // Iterate over all items in the current playlist
                final int itemCount = audio.playlist.size();
                for ( int i = 0; i < itemCount && !isCancelled(); i++ )
                {
                    // Grab the audio item that we're on
                    AudioItem item = audio.playlist.getItem(i);
                    if ( item != null )
                    {

                        // Grab the identity of the current item
                        String identity = item.getUri();

                        // If the item is known and downloaded, release it unless it is pinned while wifi is enabled
                        if ( audio.audioCacheService.isKnown(identity) )
                        {
                            CacheItem cacheItem = audio.audioCacheService.getItem(identity);

                            if ( cacheItem.isDownloaded() )
                            {
                                boolean pinned = false;
                                if ( !storageMounted || !( pinned = Audio66929.isCached(audio, identity) ) )
                                {
                                    // set as not downloaded
                                    audio.audioCacheService.setDownloaded(identity, false);
                                    reportChanges = true;
                                }
                            }
                        }

                    }
                }
            }
        }
        // The result is true when any cache entry changed, which makes onPostExecute refresh the
        // list.
        return new Boolean(reportChanges);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object aobj)
    {
        Boolean reportChanges = (Boolean)aobj;
        // A cancelled task never touches the adapter.
        if ( !isCancelled() && reportChanges )
        {
            // Update items if we need to, otherwise the cache is up-to-date
            BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
            if ( adapter != null )
            {
                adapter.notifyDataSetChanged();
            }

        }
    }
}
