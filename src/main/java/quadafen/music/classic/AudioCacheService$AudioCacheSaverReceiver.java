/*
 * Finishes the service's current cache save when the saver broadcasts its outcome, acting only if
 * the intent's file name equals savingFileName. Saved, cancelled and failed results each forward a
 * matching broadcast, clear the saving flag and name, and then start loading any pending file.
 * This completes the switch begun by loadCache, which saves the current file and records the
 * requested one as pending. The pending load therefore starts here even when the save failed or
 * was cancelled.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
	{
		super();
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if("quadafen.music.classic.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String path = intent.getStringExtra("quadafen.music.classic.extra.FILENAME");
			if(path != null && path.equals(service.savingFileName))
			{
				service.broadcastSaved(path);
				service.saving = false;
				// Resetting the name matters because saveToFile refuses a path equal to
				// savingFileName, so a stale name would block later saves of that file.
				service.savingFileName = "";
				if(service.pendingFileName != null && service.pendingFileName.length() > 0)
				{
					// For example, after loadCache("b.dat") while "a.dat" was loaded, the SAVED
					// reply for "a.dat" arrives here and starts loading "b.dat".
					service.loadFromFile(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
		else if("quadafen.music.classic.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			String path = intent.getStringExtra("quadafen.music.classic.extra.FILENAME");
			if(path != null && path.equals(service.savingFileName))
			{
				service.broadcastCancelled(path);
				service.saving = false;
				service.savingFileName = "";
				if(service.pendingFileName != null && service.pendingFileName.length() > 0)
				{
					service.loadFromFile(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
		else if("quadafen.music.classic.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			String path = intent.getStringExtra("quadafen.music.classic.extra.FILENAME");
			if(path != null && path.equals(service.savingFileName))
			{
				service.broadcastFailure();
				service.saving = false;
				service.savingFileName = "";
				if(service.pendingFileName != null && service.pendingFileName.length() > 0)
				{
					service.loadFromFile(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
	}
}
