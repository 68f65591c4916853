package quadafen.music.classic;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. The bytes go to a .tmp file
 * that is renamed when complete, so a file at TO_PATH is always whole; without OVERWRITE an
 * existing one is taken as downloaded. Reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "quadafen.music.classic.FileDownloader.action.CANCEL";
	
	/**
	 * URIs whose CANCEL has arrived; the download of that URI stops at its next read. The CANCEL
	 * itself is queued behind the downloads sent before it and clears the mark when its turn comes.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	/** Runs on the main thread, so a CANCEL is seen while onHandleIntent is busy downloading. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra("quadafen.music.classic.extra.FROM_URI"));
		// The CANCEL is still queued, so its turn in onHandleIntent clears the mark.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fromUri = intent.getStringExtra("quadafen.music.classic.extra.FROM_URI");
		if(ACTION_CANCEL.equals(intent.getAction()))
		{
			// Downloads of this URI sent before the CANCEL have already run by now, so clearing
			// the mark lets later requests for it proceed.
			cancelled.remove(fromUri);
			return;
		}
		final String toPath = intent.getStringExtra("quadafen.music.classic.extra.TO_PATH");
		final boolean autoplay = intent.getBooleanExtra("quadafen.music.classic.extra.AUTOPLAY", false);
		final File file = new File(toPath);
		// An existing file skips the network; OVERWRITE fetches it again.
		if(!intent.getBooleanExtra("quadafen.music.classic.extra.OVERWRITE", false) && file.exists())
		{
			broadcastDownloaded(fromUri, toPath, autoplay);
			return;
		}
		
		// DOWNLOADING carries TO_PATH so the receiver can record where the file goes.
		final Intent downloading = broadcast("DOWNLOADING", fromUri);
		downloading.putExtra("quadafen.music.classic.extra.TO_PATH", toPath);
		sendBroadcast(downloading);
		
		// The temporary file lies beside the target, so renameTo stays within one directory.
		final File temp = new File(toPath + ".tmp");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			final String accept = intent.getStringExtra("quadafen.music.classic.extra.ACCEPT_HEADER");
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			// HttpURLConnection follows redirects within one protocol; any code other than 200,
			// 206 included, is an error.
			final int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK)
			{
				broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("quadafen.music.classic.extra.UNACCEPTABLE_MIME_TYPES");
			// "audio/mpeg; charset=x" is checked as "audio/mpeg", so list entries must be lower
			// case and carry no parameters.
			if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
			{
				broadcastError(fromUri, "Unacceptable content type " + type);
				return;
			}
			
			boolean complete = true;
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(temp);
			try
			{
				final byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) != -1)
				{
					// Checked only between reads, so a cancel takes effect once the current read
					// returns, before its chunk is written.
					if(cancelled.contains(fromUri))
					{
						complete = false;
						break;
					}
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			if(!complete)
			{
				// The partial file goes, and whatever is at TO_PATH stays as it was.
				temp.delete();
				sendBroadcast(broadcast("CANCELLED", fromUri));
			}
			else if(temp.renameTo(file))
				broadcastDownloaded(fromUri, toPath, autoplay);
			else
				broadcastError(fromUri, "Could not write " + toPath);
		}
		catch(IOException e)
		{
			// A failed read can leave a partial temporary file, so it is removed before reporting.
			temp.delete();
			broadcastError(fromUri, e.toString());
		}
		finally
		{
			// The connection is closed on the early returns too.
			if(connection != null)
				connection.disconnect();
		}
	}
	
	private Intent broadcast(String name, String fromUri)
	{
		final Intent broadcastIntent = new Intent("quadafen.music.classic.FileDownloader.broadcast." + name);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast carries FROM_URI, the key of its cache entry.
		broadcastIntent.putExtra("quadafen.music.classic.extra.FROM_URI", fromUri);
		return broadcastIntent;
	}
	
	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
	{
		final Intent broadcastIntent = broadcast("DOWNLOADED", fromUri);
		broadcastIntent.putExtra("quadafen.music.classic.extra.TO_PATH", toPath);
		broadcastIntent.putExtra("quadafen.music.classic.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String fromUri, String errorMessage)
	{
		final Intent broadcastIntent = broadcast("ERROR", fromUri);
		broadcastIntent.putExtra("quadafen.music.classic.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(broadcastIntent);
	}
}
