package quadafen.music.classic;

import java.io.Serializable;

/**
 * One entry of the cache map: its state, progress, the path of its file and whether that file is
 * downloaded. Serializable so the map can be saved to its file.
 */
public class CacheItem implements Serializable
{
	/**
	 * Fixed, so saved maps still load after compatible changes to this class.
	 */
	private static final long serialVersionUID = 1L;
	
	CacheState state = CacheState.NONE;
	int progress;
	String filePath = "";
	boolean downloaded;
	
	static CacheItem empty()
	{
		// A new object each time, so changing one changes no other.
		return new CacheItem();
	}
	
	public CacheState getState()
	{
		return state;
	}
	
	public boolean isDownloaded()
	{
		return downloaded;
	}
}
