package quadafen.music.classic;

/**
 * State of a cache entry. The cache service records the download steps (QUEUED, DOWNLOADING,
 * DOWNLOADED, CANCELLED, ERROR, READY); the cache refresh tasks write the playback marks (PLAYING,
 * STREAMING, PAUSED, STOPPED). NONE is an entry the cache does not know.
 */
public enum CacheState
{
	/**
	 * Serialized items store these by name, so renaming a constant breaks saved maps.
	 */
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
