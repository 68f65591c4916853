/*
 * Binds the activity to its AudioCacheService. On connect it stores the service, sets
 * serviceStarted and loads the activity's own cache file. On disconnect it clears serviceStarted
 * and resets the activity's cache state through clearCacheState.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioCacheServiceConnection implements ServiceConnection {
    final Audio66860 activity;

    RadioCacheServiceConnection(Audio66860 audio) {
        this.activity = audio;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.serviceStarted = true;
        // The cache file name is specific to this activity, so its entries stay separate from
        // other screens' cache files.
        this.activity.cacheService.loadCache("Audio66860_cache.dat");
        Audio66860.getPlayMode();
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.serviceStarted = false;
        Audio66860.clearCacheState(this.activity);
        Audio66860.getPlayMode();
    }
}
