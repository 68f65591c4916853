/*
 * Binds the activity to its AudioCacheService. On connect it stores the service, sets
 * serviceConnected, loads the activity's cache file and refreshes cache state. On disconnect it
 * clears both the flag and the service reference.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
    final Audio66847 activity;

    CacheServiceConnection4(Audio66847 audio) {
        this.activity = audio;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.serviceConnected = true;
        this.activity.cacheService.loadCache("Audio66847_cache.dat");
        this.activity.refreshCacheState();
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.serviceConnected = false;
        this.activity.cacheService = null;
    }
}
