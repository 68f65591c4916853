/*
 * Operations on cache entries keyed by remote URI: setters for state and progress, queries, and
 * the file paths derived from a URI.
 */
package quadafen.music.classic;

/**
 * The cache map's contract, fronted by AudioCacheService: one entry per remote URI.
 */
public interface AudioCacheStore
{
	CacheItem getItem(String key);
	String getCacheDirectory();
	void setListener(CacheListener listener);
	void setProgress(String fromUri, int progress);
	void setProgressStatus(String fromUri, int progress, CacheState status);
	void setStatus(String fromUri, CacheState status);
	void setFilePath(String fromUri, String toPath);
	void setDownloaded(String fromUri, boolean downloaded);
	boolean isKnown(String fromUri);
	boolean isCached(String fromUri);
	CacheState getStatus(String fromUri);
	String getFinalPath(String fromUri);
	/**
	 * AudioCacheMap builds this from the URI's hash and its last path segment, and getFinalPath is
	 * built on it.
	 */
	String getSourceName(String fromUri);
	String getTempPath(String fromUri);
}
