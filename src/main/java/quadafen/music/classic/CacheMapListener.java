package quadafen.music.classic;

/**
 * Reports state changes of the service's own cache map as STATUS_CHANGE broadcasts.
 */
final class CacheMapListener implements CacheListener
{
	final AudioCacheService service;
	
	CacheMapListener(AudioCacheService service)
	{
		this.service = service;
	}
	
	public void onStatusChange(String fromUri, CacheState status)
	{
		// Every state change, download step or playback mark, goes out the same way.
		service.broadcastStatusChange(fromUri, status);
	}
}
