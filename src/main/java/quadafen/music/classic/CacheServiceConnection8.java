/*
 * Binds the activity to the cache service. On connect it stores the service, sets cacheBound and
 * loads cached state from Audio66956_cache.dat. On disconnect it clears both, so code reading
 * audioCacheService has to handle null.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection8 implements ServiceConnection
{
    final Audio66956 activity;

    CacheServiceConnection8(Audio66956 audio66956)
    {
        activity = audio66956;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.cacheBound = true;
        activity.audioCacheService.loadCache("Audio66956_cache.dat");
        Audio66956.getPlaybackOrder();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.cacheBound = false;
        activity.audioCacheService = null;
        Audio66956.getPlaybackOrder();
    }
}
