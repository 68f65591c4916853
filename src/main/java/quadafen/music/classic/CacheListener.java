package quadafen.music.classic;

/**
 * Told by the cache map when an entry's state changes.
 */
interface CacheListener
{
	/**
	 * Called after the entry's new state is stored, on the thread that set it.
	 */
	void onStatusChange(String fromUri, CacheState status);
}
