package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection
{
    final Audio66929 audio;

    CacheServiceConnection6(Audio66929 audio)
    {
        this.audio = audio;
    }

    // Called when the service is connected to the client
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // The cache must be loaded before getStartIndex, which may read cache state.
        audio.audioCacheService = (AudioCacheService)( (ServiceBinder)service ).getService();
        audio.started = true;

        audio.audioCacheService.loadCache("Audio66929_cache.dat");
        audio.refreshCache();
    }

    // Called when the service is disconnected from the client
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        audio.started = false;
        // Cache state is cleared on disconnect so nothing refers to a service that is gone.
        audio.audioCacheService = null;
        audio.refreshCache();
    }

}
