/*
 * Receives the AudioCacheService binding for an Audio66936. On connect it stores the service,
 * marks it bound, loads the activity's cache file and refreshes cache state; on disconnect it
 * clears both the flag and the reference.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for AudioCacheService binding.
 */
final class CacheServiceConnection7 implements ServiceConnection
{
    final Audio66936 activity;

    CacheServiceConnection7(final Audio66936 _activity)
    {
        activity = _activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
        // The binder is cast to ServiceBinder, so binding this connection to a service with
        // another binder type throws ClassCastException.
        activity.audioCacheService = (AudioCacheService)(((ServiceBinder)service).getService());
        activity.cacheServiceBound = true;
        // loadCache is reached through the activity field set just above, so the two assignments
        // must come first.
        activity.audioCacheService.loadCache("Audio66936_cache.dat");
        activity.refreshCacheState();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
        activity.cacheServiceBound = false;
        activity.audioCacheService = null;
    }
}
