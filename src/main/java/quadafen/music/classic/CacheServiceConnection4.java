package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and loads its saved cache file.
 */
final class CacheServiceConnection4 implements ServiceConnection {
    final Audio66850 activity;

    CacheServiceConnection4(Audio66850 audio) {
        this.activity = audio;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.serviceStarted = true;
        this.activity.cacheService.loadCache("Audio66850_cache.dat");
        Audio66850.getPlayMode();
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.serviceStarted = false;
        // Cache state is cleared on disconnect so no stale entries are read from a dead service.
        Audio66850.clearCacheState(this.activity);
        Audio66850.getPlayMode();
    }
}
