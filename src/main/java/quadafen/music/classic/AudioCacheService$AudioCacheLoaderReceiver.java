/*
 * Finishes the service's current cache load when the loader broadcasts its outcome. Each branch
 * acts only if the intent's file name equals the service's loadingFileName, so replies for any
 * other file are ignored. A successful load installs the received map as the cache, drops a
 * matching pending request, attaches a listener and re-broadcasts the result. Cancel and error
 * forward their own broadcast, and all three outcomes clear the loading flag and name.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if("quadafen.music.classic.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String path = intent.getStringExtra("quadafen.music.classic.extra.FILENAME");
			if(path != null && path.equals(service.loadingFileName))
			{
				service.loadedFileName = path;
				// The parcelled map replaces the whole cache object, which is why a fresh listener
				// has to be attached to it below.
				service.cache = (AudioCacheMap)intent.getParcelableExtra("quadafen.music.classic.extra.AUDIO_CACHE");
				if(path.equals(service.pendingFileName))
					service.pendingFileName = "";
				service.cache.setListener(new CacheLoadListener(this));
				service.broadcastLoaded(path);
				// Loading state is cleared only after the broadcast.
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if("quadafen.music.classic.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String path = intent.getStringExtra("quadafen.music.classic.extra.FILENAME");
			if(path != null && path.equals(service.loadingFileName))
			{
				service.broadcastCancelled(path);
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if("quadafen.music.classic.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			String path = intent.getStringExtra("quadafen.music.classic.extra.FILENAME");
			if(path != null && path.equals(service.loadingFileName))
			{
				service.broadcastFailure();
				service.loading = false;
				service.loadingFileName = "";
			}
		}
	}
}
