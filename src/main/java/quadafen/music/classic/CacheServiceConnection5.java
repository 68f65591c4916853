/*
 * Wires the cache service into the activity: on connect it stores the service, sets
 * serviceStarted, loads a fixed cache file and refreshes states; on disconnect it clears both and
 * refreshes.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Cache service connection. */
final class CacheServiceConnection5 implements ServiceConnection {

    final Audio66890 activity;

    CacheServiceConnection5(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        activity.serviceStarted = true;
        // Loading runs before the refresh, so states are computed against the loaded cache.
        activity.audioCacheService.loadCache("Audio66890_cache.dat");
        activity.refreshCacheStates();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        activity.serviceStarted = false;
        activity.audioCacheService = null;
        activity.refreshCacheStates();
    }
}
