/*
 * Ties the player to the cache service. On connect it stores the service, marks it started, loads
 * the cache file and refreshes; on disconnect it clears both and refreshes again.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio66822 player;

    CacheServiceConnection(Audio66822 player) {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        player.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        player.serviceStarted = true;
        // The load comes before refreshCache, so the refresh runs only after the cache file is
        // loaded.
        player.audioCacheService.loadCache("Audio66822_cache.dat");
        player.refreshCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        player.serviceStarted = false;
        player.audioCacheService = null;
        player.refreshCache();
    }
}
