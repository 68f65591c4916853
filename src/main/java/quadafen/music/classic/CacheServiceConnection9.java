/*
 * On connect, stores the cache service on the player, marks it bound, loads the cache file named
 * for this player and then reconciles cache states. On disconnect, clears both fields so later
 * null checks see no service.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection9 implements ServiceConnection {
    final Audio66957 player;

    CacheServiceConnection9(Audio66957 audio) {
        player = audio;
    }

    public final void onServiceConnected(ComponentName componentname,
        IBinder ibinder) {
        player.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder)
            .getService();
        player.audioCacheBound = true;
        // The cache is loaded before refreshCacheStates so the reconciliation works against the
        // saved entries rather than an empty cache.
        player.audioCacheService
            .loadCache("Audio66957_cache.dat");
        player.refreshCacheStates();
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        player.audioCacheBound = false;
        player.audioCacheService = null;
    }
}
