/*
 * Serializes a cache map's item table into a private app file named by the FILENAME extra,
 * replacing what was there, and broadcasts SAVED or ERROR with that name; AudioCacheLoader reads
 * the same HashMap back.
 */
package quadafen.music.classic;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map into FILENAME in the app's private files, then broadcasts SAVED, or
 * ERROR when the write fails.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String path = intent.getStringExtra("quadafen.music.classic.extra.FILENAME");
		final AudioCacheMap cache = (AudioCacheMap)intent.getParcelableExtra("quadafen.music.classic.extra.AUDIO_CACHE");
		String result = "SAVED";
		try
		{
			final ObjectOutputStream out = new ObjectOutputStream(openFileOutput(path, MODE_PRIVATE));
			try
			{
				// Only the HashMap is written, the form the loader casts back; the listener is
				// left out.
				out.writeObject(cache.items);
			}
			finally
			{
				// Closing here also flushes, and a close that fails still ends in ERROR.
				out.close();
			}
		}
		catch(IOException e)
		{
			result = "ERROR";
		}
		final Intent broadcastIntent = new Intent("quadafen.music.classic.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("quadafen.music.classic.extra.FILENAME", path);
		sendBroadcast(broadcastIntent);
	}
}
