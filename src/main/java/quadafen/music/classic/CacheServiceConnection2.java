package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the activity's cache service reference and bound flag in step with the binding.
 */
final class CacheServiceConnection2 implements ServiceConnection {
    final Audio66846 audio;

    CacheServiceConnection2(final Audio66846 activity) {
        audio = activity;
    }

    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        // Save a reference to the cache service
        audio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();

        // Set a flag that we are bound to the service
        audio.cacheBound = true;

        // Load the cache data file
        audio.audioCacheService.loadCache("Audio66846_cache.dat");

        audio.refreshCacheStates();
    }

    public void onServiceDisconnected(final ComponentName name) {
        audio.cacheBound = false;

        // Signal that the cache service has disconnected
        audio.audioCacheService = null;

    }
}
