/*
 * Background pass that reconciles cache entries with the playlist and the playback state, and
 * returns whether any entry changed. onPostExecute then refreshes the list adapter unless the task
 * was cancelled. The activity field must be set before execute, because the constructor leaves it
 * null. Each loop stops early once the task is cancelled.
 */
package quadafen.music.classic;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask5 extends AsyncTask
{
    /**
     * Assigned by the caller after construction, then read both on the worker thread and in
     * onPostExecute.
     */
    Audio66954 activity;

    CacheRefreshTask5()
    {
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        boolean flag;
        // Without a playlist or a cache service there is nothing to reconcile, so the result is
        // false.
        if(activity.playlist == null || activity.audioCacheService == null)
        {
            flag = false;
        } else
        {
            // Storage and network state are sampled once per pass, not once per item.
            boolean storageMounted = NetworkUtil.isStorageMounted();
            boolean online = NetworkUtil.isOnline();
            if(activity.audioService != null)
            {
                // The service's current item is used only when the activity's playlist matches the
                // service's. Otherwise items are compared against AudioItem.empty().
                boolean flag4 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem audioitem1;
                int l;
                boolean flag5;
                String s;
                CacheState cachestate;
                if(flag4)
                {
                    audioitem1 = activity.audioService.getCurrentItem();
                } else
                {
                    audioitem1 = AudioItem.empty();
                }
                l = activity.playlist.size();
                // Set whenever an entry's downloaded flag or status is changed, and becomes the
                // task result.
                flag5 = false;
                for(int i1 = 0; i1 < l && !isCancelled(); i1++)
                {
                    AudioItem audioitem2 = activity.playlist.get(i1);
                    if(audioitem2 != null)
                    {
                        s = audioitem2.getPath();
                        boolean flag8 = audioitem2.isSameItem(audioitem1);
                        if(activity.audioCacheService.isKnown(s))
                        {
                            CacheItem cacheitem2 = activity.audioCacheService.getItem(s);
                            if(cacheitem2.isDownloaded())
                            {
                                boolean flag6;
                                // A downloaded entry keeps its flag only when storage is mounted
                                // and isCurrentTrack accepts its path. Otherwise the flag is
                                // cleared.
                                if(storageMounted && activity.isCurrentTrack(s))
                                    flag6 = true;
                                else
                                    flag6 = false;
                                if(!flag6)
                                {
                                    activity.audioCacheService.setDownloaded(s, false);
                                    flag5 = true;
                                }
                            }
                            cachestate = cacheitem2.getState();
                            // When online, queued remote items whose cache entry is incomplete get
                            // a download request. PLAYING or STREAMING entries are set to STOPPED
                            // unless the playlists match and the entry is the current item.
                            if(online && cachestate == CacheState.QUEUED)
                            {
                                if(audioitem2.isRemote() && !audioitem2.getCacheEntry().isComplete())
                                {
                                    activity.audioCacheService.download(audioitem2.getPath(), false, false);
                                }
                            } else
                            if((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!flag4 || !flag8))
                            {
                                activity.audioCacheService.setStatus(s, CacheState.STOPPED);
                                flag5 = true;
                            }
                        }
                        // For the current item of a matching playlist, the status follows the
                        // service: STREAMING or PLAYING while playing, PAUSED when paused, and
                        // unchanged otherwise.
                        if(flag4 && flag8)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(s, CacheState.STREAMING);
                                    flag5 = true;
                                } else
                                {
                                    activity.audioCacheService.setStatus(s, CacheState.PLAYING);
                                    flag5 = true;
                                }
                            } else
                            if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(s, CacheState.PAUSED);
                                flag5 = true;
                            }
                        }
                    }
                }

                flag = flag5;
            } else
            {
                // With no playback service, only the downloaded flags are checked; statuses and
                // downloads are left alone.
                int j1 = activity.playlist.size();
                flag = false;
                for(int k1 = 0; k1 < j1 && !isCancelled(); k1++)
                {
                    AudioItem audioitem3 = activity.playlist.get(k1);
                    if(audioitem3 != null)
                    {
                        String s2 = audioitem3.getPath();
                        if(activity.audioCacheService.isKnown(s2))
                        {
                            CacheItem cacheitem = activity.audioCacheService.getItem(s2);
                            if(cacheitem.isDownloaded())
                            {
                                boolean flag9;
                                if(storageMounted && activity.isCurrentTrack(s2))
                                    flag9 = true;
                                else
                                    flag9 = false;
                                if(!flag9)
                                {
                                    activity.audioCacheService.setDownloaded(s2, false);
                                    flag = true;
                                }
                            }
                        }
                    }
                }

            }
        }
        // Boxed because AsyncTask hands its result over as Object.
        return new Boolean(flag);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        // A cancelled task or an unchanged pass skips the adapter refresh.
        if(!isCancelled() && boolean1.booleanValue())
        {
            BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
            if(baseadapter != null)
            {
                baseadapter.notifyDataSetChanged();
            }
        }
    }
}
