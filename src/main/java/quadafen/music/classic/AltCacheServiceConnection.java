package quadafen.music.classic;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection implements ServiceConnection
{
    final Audio66931 audio;

    AltCacheServiceConnection(Audio66931 audio)
    {
        this.audio = audio;
    }

     // Called when the service is connected to the client
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // The cache must be loaded before getStartIndex, which may read cache state.
        audio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        audio.started = true;

        audio.audioCacheService.loadCache("Audio66931_cache.dat");
        audio.getStartIndex();
    }

    // Called when the service is disconnected from the client
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        audio.started = false;
        // Cache state is cleared on disconnect so nothing refers to a service that is gone.
        Audio66931.clearCacheState(audio);
        audio.getStartIndex();
    }

}
