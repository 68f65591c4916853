package quadafen.music.classic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the UI thread, then hands the result to its callback.
 */
final class CacheFileTask extends AsyncTask<String, Void, Boolean>
{
	final CacheDeleteCallback callback;
	
	CacheFileTask(CacheDeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Also false when no file is there, so a missing file reports as a failed delete.
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean deleted)
	{
		// Runs on the main thread.
		callback.onResult(deleted);
	}
}
