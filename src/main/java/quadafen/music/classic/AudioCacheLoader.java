package quadafen.music.classic;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache map from FILENAME in the app's private files and broadcasts LOADED with it as
 * AUDIO_CACHE; a file not written yet gives an empty map. A file that cannot be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String path = intent.getStringExtra("quadafen.music.classic.extra.FILENAME");
		final Intent broadcastIntent = new Intent("quadafen.music.classic.AudioCacheLoader.broadcast.LOADED");
		try
		{
			AudioCacheMap cache = new AudioCacheMap();
			// Checking first lets a missing file give an empty map instead of an ERROR from
			// openFileInput.
			if(getFileStreamPath(path).exists())
			{
				final ObjectInputStream in = new ObjectInputStream(openFileInput(path));
				try
				{
					cache = new AudioCacheMap((HashMap<String, CacheItem>)in.readObject());
				}
				finally
				{
					in.close();
				}
			}
			broadcastIntent.putExtra("quadafen.music.classic.extra.AUDIO_CACHE", cache);
		}
		catch(IOException e)
		{
			// The action changes, and no AUDIO_CACHE extra goes with it.
			broadcastIntent.setAction("quadafen.music.classic.AudioCacheLoader.broadcast.ERROR");
		}
		catch(ClassNotFoundException e)
		{
			broadcastIntent.setAction("quadafen.music.classic.AudioCacheLoader.broadcast.ERROR");
		}
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME comes back with either outcome, so the receiver can tell which file this
		// answers.
		broadcastIntent.putExtra("quadafen.music.classic.extra.FILENAME", path);
		sendBroadcast(broadcastIntent);
	}
}
