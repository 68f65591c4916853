/*
 * An Android service that holds the in-memory audio cache map, forwards every AudioCacheStore call
 * to it, and drives three helper services that download files and save or load the map. Requests
 * arrive as onStartCommand actions or through the binder. The receivers registered in onCreate
 * write the helpers' replies back into this object's package-private fields and call its broadcast
 * methods. Saves and loads are each tracked by a flag and file-name pair. Switching to another
 * cache file saves the current one first and holds the new name as pending until that save reports
 * back.
 */
package quadafen.music.classic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * File the current map was loaded from, or empty before any load completes; loadCache compares
	 * requests against it and onDestroy saves the map back to it.
	 */
	String loadedFileName = "";
	/**
	 * File requested while another was loaded; the saver receiver loads it once the save of the
	 * current file ends, and loadFromFile clears it when its load starts.
	 */
	String pendingFileName = "";
	
	CacheListener listener;
	
	/**
	 * Every store method checks this for null, which it becomes in onDestroy, and falls back to an
	 * empty or default result; the loader receiver replaces it with a map read from file.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	/**
	 * Set when a save is started and cleared by the saver receiver, onCreate or onDestroy;
	 * savingFileName makes saveToFile ignore a second request for a file already being saved.
	 */
	boolean saving;
	String savingFileName;
	
	/**
	 * Same pairing for loads: loadFromFile sets both, and the loader receiver only accepts replies
	 * whose file name equals loadingFileName.
	 */
	boolean loading;
	String loadingFileName;
	
	//listen for changes to the urls from our service (from the downloader)
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	
	private final Handler handler = new Handler();
	
	/* (non-Javadoc)
	 * @see quadafen.music.classic.AudioCacheStore#getItem(java.lang.String)
	 */
	@Override
	public final CacheItem getItem(String key)
	{
		// After onDestroy nulls the cache, lookups return CacheItem.empty() instead of failing.
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}
	/* (non-Javadoc)
	 * @see quadafen.music.classic.AudioCacheStore#getCacheDirectory()
	 */
	@Override
	public final String getCacheDirectory()
	{
		return cache != null ? cache.getCacheDirectory() : "";
	}

	/* (non-Javadoc)
	 * @see quadafen.music.classic.AudioCacheStore#setListener(quadafen.music.classic.CacheListener)
	 */
	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}
	
	/* (non-Javadoc)
	 * @see quadafen.music.classic.AudioCacheStore#setProgress(java.lang.String, int)
	 */
	@Override
	public final void setProgress(String fromUri, int progress)
	{
		if(cache != null)
			cache.setProgress(fromUri, progress);
	}
	/* (non-Javadoc)
	 * @see quadafen.music.classic.AudioCacheStore#setProgressStatus(java.lang.String, int, quadafen.music.classic.CacheStatus)
	 */
	@Override
	public final void setProgressStatus(String fromUri, int progress, CacheState status)
	{
		if(cache != null)
			cache.setProgressStatus(fromUri, progress, status);
	}
	/* (non-Javadoc)
	 * @see quadafen.music.classic.AudioCacheStore#setStatus(java.lang.String, quadafen.music.classic.CacheStatus)
	 */
	@Override
	public final void setStatus(String fromUri, CacheState status)
	{
		if(cache != null)
			cache.setStatus(fromUri, status);
	}
	/* (non-Javadoc)
	 * @see quadafen.music.classic.AudioCacheStore#setFilePath(java.lang.String, java.lang.String)
	 */
	@Override
	public final void setFilePath(String fromUri, String toPath)
	{
		if(cache != null)
			cache.setFilePath(fromUri, toPath);
	}
	
	/**
	 * Called by the downloader receiver after the item has been marked downloaded, so listeners
	 * see the updated cache state.
	 */
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
	{
		final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("quadafen.music.classic.AudioCache.broadcast.DOWNLOADED");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("quadafen.music.classic.extra.FROM_URI", fromUri);
	    broadcastIntent.putExtra("quadafen.music.classic.extra.TO_PATH", toPath);
	    broadcastIntent.putExtra("quadafen.music.classic.extra.AUTOPLAY", autoplay);
	    sendBroadcast(broadcastIntent);
	}
	
	/* (non-Javadoc)
	 * @see quadafen.music.classic.AudioCacheStore#setDownloaded(java.lang.String, boolean)
	 */
	@Override
	public final void setDownloaded(String fromUri, boolean downloaded)
	{
		if(cache != null)
			cache.setDownloaded(fromUri, downloaded);
	}
	
	/**
	 * Returns true if the file is already on disk or a download was handed to FileDownloader, and
	 * false for an empty URI, a missing cache or no network. Without overwrite, an item that is
	 * cached and whose final file exists is marked READY and announced as ALREADY_IN_CACHE without
	 * touching the network. A cached item whose file has disappeared falls through and is
	 * downloaded again.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
	{
		if(cache == null || fromUri == null || fromUri.length() <= 0)
			return false;
		
		if(!overwrite)
		{
			if(cache.isCached(fromUri))
			{
				final String toPath = cache.getFinalPath(fromUri);
				if(new File(toPath).exists())
				{
					cache.setStatus(fromUri, CacheState.READY);
					final Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction("quadafen.music.classic.AudioCache.broadcast.ALREADY_IN_CACHE");
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastIntent.putExtra("quadafen.music.classic.extra.FROM_URI", fromUri);
				    broadcastIntent.putExtra("quadafen.music.classic.extra.TO_PATH", toPath);
				    broadcastIntent.putExtra("quadafen.music.classic.extra.AUTOPLAY", autoplay);
				    sendBroadcast(broadcastIntent);
					return true;
				}
			}
		}
		
		//if in offline mode, return
		if(!NetworkUtil.isOnline())
			return false;
		
		// The item stays QUEUED until the downloader's DOWNLOADING broadcast reaches the receiver
		// and moves it on.
		cache.setStatus(fromUri, CacheState.QUEUED);
		
		// The result of mkdirs is not checked; it returns false when the directory already exists,
		// which is the normal case after the first download.
		new File(cache.getCacheDirectory()).mkdirs();
		
		final String toPath = cache.getTempPath(fromUri);
		// The cache records the temporary path for the item, while the downloader receives the
		// final path as its destination.
		cache.setFilePath(fromUri, toPath);
		
		//start the downloader with the fromUri and toPath to begin downloading
		final Intent cacheIntent = new Intent(this, FileDownloader.class);
		cacheIntent.putExtra("quadafen.music.classic.extra.FROM_URI", fromUri);
		cacheIntent.putExtra("quadafen.music.classic.extra.TO_PATH", cache.getFinalPath(fromUri));
		cacheIntent.putExtra("quadafen.music.classic.extra.ACCEPT_HEADER", "audio/*");
		cacheIntent.putExtra("quadafen.music.classic.extra.AUTOPLAY", autoplay);
		cacheIntent.putExtra("quadafen.music.classic.extra.OVERWRITE", overwrite);
		final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		cacheIntent.putStringArrayListExtra("quadafen.music.classic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		
		startService(cacheIntent);
		return true;
	}
	
	/**
	 * Generic error with an empty FILE extra, used when there is neither a message nor a file name
	 * to report.
	 */
	final void broadcastFailure()
	{
		final Intent broadcastError = new Intent();
		broadcastError.setAction("quadafen.music.classic.AudioCache.broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra("quadafen.music.classic.extra.FILE", "");
		sendBroadcast(broadcastError);
	}
	
	final void broadcastStatusChange(String fromUri, CacheState status)
	{
		final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("quadafen.music.classic.AudioCache.broadcast.STATUS_CHANGE");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status travels as the enum's name, so a receiver can turn it back into a value with
	    // CacheState.valueOf.
	    broadcastIntent.putExtra("quadafen.music.classic.extra.STATUS", status.name());
	    broadcastIntent.putExtra("quadafen.music.classic.extra.FILE", fromUri);
	    sendBroadcast(broadcastIntent);
	}
	
	final void broadcastDownloading(String fromUri, String toPath)
	{
		final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("quadafen.music.classic.AudioCache.broadcast.DOWNLOADING");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("quadafen.music.classic.extra.FROM_URI", fromUri);
	    broadcastIntent.putExtra("quadafen.music.classic.extra.TO_PATH", toPath);
	    sendBroadcast(broadcastIntent);
	}
	/* (non-Javadoc)
	 * @see quadafen.music.classic.AudioCacheStore#isKnown(java.lang.String)
	 */
	@Override
	public final boolean isKnown(String fromUri)
	{
		return cache != null ? cache.isKnown(fromUri) : false;
	}
	
	final void broadcastDeleted(String fromUri, String toPath)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("quadafen.music.classic.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("quadafen.music.classic.extra.FROM_URI", fromUri);
	    broadcastIntent.putExtra("quadafen.music.classic.extra.TO_PATH", toPath);
	    sendBroadcast(broadcastIntent);
	}
	
	/* (non-Javadoc)
	 * @see quadafen.music.classic.AudioCacheStore#isCached(java.lang.String)
	 */
	@Override
	public final boolean isCached(String fromUri)
	{
		return cache != null ? cache.isCached(fromUri) : false;
	}
	/* (non-Javadoc)
	 * @see quadafen.music.classic.AudioCacheStore#getStatus(java.lang.String)
	 */
	@Override
	public final CacheState getStatus(String fromUri)
	{
		return cache != null ? cache.getStatus(fromUri) : CacheState.NONE;
	}
	
	/**
	 * Uses the same ERROR action as broadcastFailure but also carries the message and the source
	 * URI.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage)
	{
		final Intent broadcastError = new Intent();
		broadcastError.setAction("quadafen.music.classic.AudioCache.broadcast.ERROR");
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra("quadafen.music.classic.extra.ERROR_MESSAGE", errorMessage);
		broadcastError.putExtra("quadafen.music.classic.extra.FILE", fromUri);
		sendBroadcast(broadcastError);
	}
	
	/* (non-Javadoc)
	 * @see quadafen.music.classic.AudioCacheStore#getFinalPath(java.lang.String)
	 */
	@Override
	public final String getFinalPath(String fromUri)
	{
		return cache != null ? cache.getFinalPath(fromUri) : "";
	}
	/* (non-Javadoc)
	 * @see quadafen.music.classic.AudioCacheStore#getSourceName(java.lang.String)
	 */
	@Override
	public final String getSourceName(String fromUri)
	{
		return cache != null ? cache.getSourceName(fromUri) : "";
	}
	/* (non-Javadoc)
	 * @see quadafen.music.classic.AudioCacheStore#getTempPath(java.lang.String)
	 */
	@Override
	public final String getTempPath(String fromUri)
	{
		return cache != null ? cache.getTempPath(fromUri) : "";
	}
	
	/**
	 * Starts AudioCacheLoader for the file and records it as the file being loaded, so the loader
	 * receiver can match the reply. A repeated request for the file already loading is ignored.
	 * Running saves are not checked, so callers that need the current map saved first go through
	 * loadCache.
	 */
	final void loadFromFile(String path)
	{
		if(path == null || path.length() <= 0 || cache == null || path.equals(loadingFileName))
			return;
		
		final Intent loadCache = new Intent(this, AudioCacheLoader.class);
		loadCache.putExtra("quadafen.music.classic.extra.FILENAME", path);
		loading = true;
		loadingFileName = path;
		startService(loadCache);
		// Clearing the pending name here stops the saver receiver from starting the same load a
		// second time.
		if(path.equals(pendingFileName))
			pendingFileName = "";
	}
	
	/**
	 * Handles three cases. If nothing is loaded yet, the file is loaded directly. If another file
	 * is loaded, the new path becomes pending and the current map is saved first, with the saver
	 * receiver starting the load when that save ends. If the same file is already loaded, any
	 * pending request is dropped. For example, with "a.dat" loaded, loadCache("b.dat") sets
	 * pending to "b.dat" and saves "a.dat".
	 */
	public final void loadCache(String path)
	{
		if(path == null || path.length() <= 0)
			return;
		if(loadedFileName == null || loadedFileName.length() == 0)
		{
			loadFromFile(path);
		}
		else
		{
			if(!path.equals(loadedFileName))
			{
				pendingFileName = path;
				saveToFile(loadedFileName);
			}
			else
				pendingFileName = "";
		}
	}
	
	/**
	 * Only items currently DOWNLOADING get a cancel message, so QUEUED items are left alone. The
	 * status change comes back later through the downloader receiver's CANCELLED branch.
	 */
	public final void cancelDownload(String fromUri)
	{
		if(cache == null || fromUri == null || fromUri.length() <= 0)
			return;
		
		CacheState status = cache.getStatus(fromUri);
		if(status == CacheState.DOWNLOADING)
		{
			//send a cancel message to the downloader
			final Intent cancelIntent = new Intent("quadafen.music.classic.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("quadafen.music.classic.extra.FROM_URI", fromUri);
			startService(cancelIntent);
		}
	}
	
	/**
	 * Requires a passing network check and a cached item, and returns false otherwise. If the
	 * final file exists, deletion runs in a CacheFileTask whose callback receives the service, URI
	 * and path. If the file is already gone, only the item's flags are reset to not downloaded and
	 * READY. The method also returns true when the final path is empty, even though nothing
	 * changes then.
	 */
	public final boolean deleteCached(String fromUri)
	{
		if(cache == null || fromUri == null || fromUri.length() <= 0)
			return false;
		
		//if in offline mode, return
		if(!NetworkUtil.isOnline() || !cache.isCached(fromUri))
			return false;
		
		String toPath = cache.getFinalPath(fromUri);
		if(toPath != null && toPath.length() > 0)
		{
			File file = new File(toPath);
			if(file.exists())
			{
				new CacheFileTask(new CacheDeleteCallback(this, fromUri, toPath)).execute(toPath);
			}
			else
			{
				cache.setDownloaded(fromUri, false);
				cache.setStatus(fromUri, CacheState.READY);
			}
		}
		return true;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks Android to call onRebind instead of onBind when clients bind again.
		return true;
	}
	
	final void broadcastSaved(String path)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("quadafen.music.classic.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("quadafen.music.classic.extra.FILENAME", path);
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastLoaded(String path)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("quadafen.music.classic.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("quadafen.music.classic.extra.FILENAME", path);
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastCancelled(String path)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("quadafen.music.classic.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("quadafen.music.classic.extra.FILENAME", path);
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastError(String path)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("quadafen.music.classic.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("quadafen.music.classic.extra.FILE", path);
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate()
	{
		// NetworkUtil is initialised before anything can call isOnline from download or
		// deleteCached.
		NetworkUtil.init(this);
		// A null or shared EMPTY cache is replaced with a new map, so later updates never go to
		// the shared empty instance.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		
		cache.setListener(new CacheMapListener(this));
		
		IntentFilter intentFilter;
		//register the receiver which will handle downloaded urls
		if(downloaderReceiver == null)
		{
			intentFilter = new IntentFilter("quadafen.music.classic.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("quadafen.music.classic.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("quadafen.music.classic.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("quadafen.music.classic.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if(downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, intentFilter);
		}
		
		if(saverReceiver == null)
		{
			intentFilter = new IntentFilter("quadafen.music.classic.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("quadafen.music.classic.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("quadafen.music.classic.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if(saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, intentFilter);
				saving = false;
				savingFileName = "";
			}
		}
		
		if(loaderReceiver == null)
		{
			intentFilter = new IntentFilter("quadafen.music.classic.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("quadafen.music.classic.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("quadafen.music.classic.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From TIRAMISU onward the export flag can be passed, and RECEIVER_NOT_EXPORTED limits
		// these receivers to broadcasts from this app; older versions use the overload without it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	/**
	 * Receivers are unregistered first, so replies from the final save are not handled and no
	 * pending load starts. savingFileName is cleared before saveToFile runs, so that save is not
	 * blocked by an earlier save of the same file.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// This must run before the cache is nulled, because saveToFile returns early on a null
		// cache and parcels the map into its intent.
		saveToFile(loadedFileName);//save the current cache
		if(cache != null)
			cache.setListener(null);
		cache = null;
	}
	
	/**
	 * Ignores empty paths, a null cache and a path already being saved. Otherwise it sends the
	 * whole map as a parcel to AudioCacheSaver and marks the save as running.
	 */
	private void saveToFile(String path)
	{
		if(path == null || path.length() <= 0 || cache == null || path.equals(savingFileName))
			return;
		
		final Intent saveCache = new Intent(this, AudioCacheSaver.class);
		// The cast needs the cache to be an AudioCacheMap, which every assignment to it in these
		// files provides.
		saveCache.putExtra("quadafen.music.classic.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		saveCache.putExtra("quadafen.music.classic.extra.FILENAME", path);
		saving = true;
		savingFileName = path;
		startService(saveCache);
	}
	
	@Override
	public int onStartCommand(Intent intent, int unused, int startID)
	{
		// Dispatches on the action. START and SET_ITEM do nothing beyond starting the service, and
		// the cache actions default to "quadafen.music.classic_cache.dat" when no file name is
		// given.
		String action = intent.getAction();
		if(action.equals("quadafen.music.classic.AudioCache.action.START"))
		{
		}
		else if(action.equals("quadafen.music.classic.AudioCache.action.SAVE_CACHE"))
		{
			String path = intent.getStringExtra("quadafen.music.classic.extra.FILENAME");
			if(path == null || path.length() == 0)
				path = "quadafen.music.classic_cache.dat";
			saveToFile(path);
		}
		else if(action.equals("quadafen.music.classic.AudioCache.action.LOAD_CACHE"))
		{
			String path = intent.getStringExtra("quadafen.music.classic.extra.FILENAME");
			if(path == null || path.length() == 0)
				path = "quadafen.music.classic_cache.dat";
			loadFromFile(path);
		}
		else if(action.equals("quadafen.music.classic.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("quadafen.music.classic.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("quadafen.music.classic.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("quadafen.music.classic.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("quadafen.music.classic.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		}
		else if(action.equals("quadafen.music.classic.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("quadafen.music.classic.extra.FROM_URI");
			deleteCached(fromUri);
		}
		// START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
		// start intents are waiting.
		return START_NOT_STICKY;
	}
}
