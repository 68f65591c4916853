/*
 * Copies the file downloader's progress broadcasts into the service's cache and announces them
 * again under the cache's own actions. Each branch first requires a non-empty source URI that the
 * cache already knows, so broadcasts about other URIs change nothing. Downloading and downloaded
 * update the item's status, and downloaded also sets its downloaded flag; both forward the
 * destination path. Cancellation only records the status, while an error records it and then
 * forwards either the downloader's message or a generic failure.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		//if the broadcast signals download status, update the cache with the new status
		final String action = intent.getAction();
		if("quadafen.music.classic.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			final String fromUri = intent.getStringExtra("quadafen.music.classic.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && service.cache.isKnown(fromUri))
			{
				final String toPath = intent.getStringExtra("quadafen.music.classic.extra.TO_PATH");
				service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
				service.broadcastDownloading(fromUri, toPath);
			}
		}
		// This starts a new if rather than an else-if, but the action strings differ, so at most
		// one branch runs for any broadcast.
		if("quadafen.music.classic.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			final String fromUri = intent.getStringExtra("quadafen.music.classic.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && service.cache.isKnown(fromUri))
			{
				final String toPath = intent.getStringExtra("quadafen.music.classic.extra.TO_PATH");
				// The downloaded flag is set before the status, so both are in place before the
				// service broadcasts the result.
				service.cache.setDownloaded(fromUri, true);
				service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
				// AUTOPLAY defaults to false when the downloader leaves it out, and is passed
				// through unchanged to the cache's DOWNLOADED broadcast.
				final boolean autoplay = intent.getBooleanExtra("quadafen.music.classic.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromUri, toPath, autoplay);
			}
		}
		else if("quadafen.music.classic.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			final String fromUri = intent.getStringExtra("quadafen.music.classic.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && service.cache.isKnown(fromUri))
				service.cache.setStatus(fromUri, CacheState.CANCELLED);
		}
		else if("quadafen.music.classic.FileDownloader.broadcast.ERROR".equals(action))
		{
			final String fromUri = intent.getStringExtra("quadafen.music.classic.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && service.cache.isKnown(fromUri))
			{
				service.cache.setStatus(fromUri, CacheState.ERROR);
				final String errorMessage = intent.getStringExtra("quadafen.music.classic.extra.ERROR_MESSAGE");
				// A missing or empty message falls back to the generic failure broadcast, whose
				// FILE extra is empty.
				if(errorMessage != null && errorMessage.length() > 0)
					service.broadcastError(errorMessage);
				else
					service.broadcastFailure();
			}
		}
	}
}
