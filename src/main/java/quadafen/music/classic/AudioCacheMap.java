package quadafen.music.classic;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The cache map: an entry per remote URI, its files in the app's external cache directory. It
 * travels whole in intents to the saver and back from the loader; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	/**
	 * The path helpers read no entries, so this shared instance serves them without a loaded map.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	final HashMap<String, CacheItem> items;
	private CacheListener listener;
	
	public AudioCacheMap()
	{
		this(new HashMap<String, CacheItem>());
	}
	
	AudioCacheMap(HashMap<String, CacheItem> items)
	{
		// The map is kept as given, so later changes here show in the caller's map too.
		this.items = items;
	}
	
	/** Setting anything on an unknown URI makes it known. */
	private CacheItem entry(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if(item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}
	
	public CacheItem getItem(String key)
	{
		final CacheItem item = items.get(key);
		// An unknown key gets a fresh NONE item each time; changes to it are not stored.
		return item != null ? item : CacheItem.empty();
	}
	
	public String getCacheDirectory()
	{
		final File dir = NetworkUtil.context.getExternalCacheDir();
		// Without an external cache directory, for example when storage is unmounted, the
		// directory is empty.
		return dir != null ? dir.getPath() : "";
	}
	
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Progress alone does not notify the listener; only state changes do.
	 */
	public void setProgress(String fromUri, int progress)
	{
		entry(fromUri).progress = progress;
	}
	
	public void setProgressStatus(String fromUri, int progress, CacheState status)
	{
		// Progress is stored before setStatus, so the listener already sees it.
		entry(fromUri).progress = progress;
		setStatus(fromUri, status);
	}
	
	public void setStatus(String fromUri, CacheState status)
	{
		entry(fromUri).state = status;
		if(listener != null)
			listener.onStatusChange(fromUri, status);
	}
	
	public void setFilePath(String fromUri, String toPath)
	{
		entry(fromUri).filePath = toPath;
	}
	
	public void setDownloaded(String fromUri, boolean downloaded)
	{
		entry(fromUri).downloaded = downloaded;
	}
	
	/**
	 * Unlike getItem, this tells a stored entry from a NONE default.
	 */
	public boolean isKnown(String fromUri)
	{
		return items.containsKey(fromUri);
	}
	
	public boolean isCached(String fromUri)
	{
		return getItem(fromUri).downloaded;
	}
	
	public CacheState getStatus(String fromUri)
	{
		return getItem(fromUri).state;
	}
	
	public String getFinalPath(String fromUri)
	{
		return new File(getCacheDirectory(), getSourceName(fromUri)).getPath();
	}
	
	/** The URI's hash keeps tracks of the same file name on different hosts or folders apart. */
	public String getSourceName(String fromUri)
	{
		final String name = Uri.parse(fromUri).getLastPathSegment();
		return Integer.toHexString(fromUri.hashCode()) + (name != null ? "_" + name : "");
	}
	
	/** Where FileDownloader writes until the download is complete. */
	public String getTempPath(String fromUri)
	{
		return getFinalPath(fromUri) + ".tmp";
	}
	
	public int describeContents()
	{
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags)
	{
		// Only the items travel; a map read back from a parcel has no listener.
		dest.writeSerializable(items);
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel in)
		{
			return new AudioCacheMap((HashMap<String, CacheItem>)in.readSerializable());
		}
		
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
