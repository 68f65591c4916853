/*
 * Binds Audio66963 to the audio cache service. Connecting sets the service and the bound flag,
 * loads this player's own cache file and refreshes cache state. Disconnecting resets the flag and
 * nulls the service so callers that check for null skip cache work.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt2 implements ServiceConnection {
    final Audio66963 player;

    CacheServiceConnectionAlt2(Audio66963 audio) {
        player = audio;
    }

    public final void onServiceConnected(ComponentName componentname,
        IBinder ibinder) {
        player.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder)
            .getService();
        player.audioCacheBound = true;
        // Loading comes first because refreshCacheState runs immediately afterwards and needs the
        // stored entries in place.
        player.audioCacheService
            .loadCache("Audio66963_cache.dat");
        player.refreshCacheState();
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        player.audioCacheBound = false;
        player.audioCacheService = null;
    }
}
