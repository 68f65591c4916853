package quadafen.music.classic;

/**
 * Finishes a delete: like the file-gone branch of deleteCached the entry becomes not downloaded and
 * READY, and DELETED goes out; a file that could not be deleted is reported as an error.
 */
final class CacheDeleteCallback
{
	final AudioCacheService service;
	final String fromUri;
	final String toPath;
	
	CacheDeleteCallback(AudioCacheService service, String fromUri, String toPath)
	{
		this.service = service;
		this.fromUri = fromUri;
		this.toPath = toPath;
	}
	
	void onResult(boolean deleted)
	{
		if(deleted)
		{
			// Downloaded is cleared before READY, so the status change already sees the entry as
			// not cached.
			service.setDownloaded(fromUri, false);
			service.setStatus(fromUri, CacheState.READY);
			service.broadcastDeleted(fromUri, toPath);
		}
		else
			service.broadcastErrorMessage(fromUri, "Could not delete " + toPath);
	}
}
