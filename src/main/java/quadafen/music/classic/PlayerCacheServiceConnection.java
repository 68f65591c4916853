/*
 * Connection to the cache service. On connect it stores the service, marks it running, loads the
 * cache file and refreshes the track statuses; on disconnect it reverses this.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerCacheServiceConnection implements ServiceConnection {
    final Audio66934 audio;

    PlayerCacheServiceConnection(Audio66934 audio) {
        super();
        this.audio = audio;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.audio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        this.audio.serviceRunning = true;
        // The cache is loaded before the refresh so the refresh sees the persisted entries.
        this.audio.audioCacheService.loadCache("Audio66934_cache.dat");
        this.audio.refreshCacheStatus();
    }

    public final void onServiceDisconnected(ComponentName name) {
        this.audio.serviceRunning = false;
        // On loss of the service, its reference is dropped before the cache status refresh.
        this.audio.audioCacheService = null;
        this.audio.refreshCacheStatus();
    }
}
