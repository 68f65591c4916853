/*
 * Receives the AudioCacheService binding for an Audio66954. On connect it stores the service,
 * marks it bound and loads the activity's cache file; on disconnect it clears the bound flag and
 * resets the activity's cache state.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for AudioCacheService binding.
 */
final class CacheServiceConnectionV2 implements ServiceConnection
{
    final Audio66954 activity;

    CacheServiceConnectionV2(final Audio66954 _activity)
    {
        activity = _activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
        activity.audioCacheService = (AudioCacheService)(((ServiceBinder)service).getService());
        activity.cacheServiceBound = true;
        // loadCache is reached through the activity field set two lines above, so that assignment
        // must come first.
        activity.audioCacheService.loadCache("Audio66954_cache.dat");
        Audio66954.getPlaybackMode();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
        activity.cacheServiceBound = false;
        activity.resetCacheState();
        Audio66954.getPlaybackMode();
    }
}
