package quadafen.music.classic;

/**
 * Reports state changes of a cache map loaded from its file, through the loader receiver's service.
 */
final class CacheLoadListener implements CacheListener
{
	final AudioCacheService$AudioCacheLoaderReceiver receiver;
	
	CacheLoadListener(AudioCacheService$AudioCacheLoaderReceiver receiver)
	{
		this.receiver = receiver;
	}
	
	public void onStatusChange(String fromUri, CacheState status)
	{
		// The loaded map's changes go out through the service, like the service's own.
		receiver.service.broadcastStatusChange(fromUri, status);
	}
}
