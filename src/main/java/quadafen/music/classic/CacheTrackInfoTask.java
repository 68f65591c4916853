package quadafen.music.classic;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status and hands it to the screen's callback. The status
 * page /7.html on the stream's host holds one line of seven fields:
 * {@code <body>current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title</body>}.
 */
final class CacheTrackInfoTask extends TrackInfoTask<String, StreamInfo> {
	final StreamInfoListener listener;

	CacheTrackInfoTask(StreamInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			// Such servers send the status page to browsers, and the stream itself to players.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			StringBuilder page = new StringBuilder();
			try {
				Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
				char[] buffer = new char[1024];
				// read returns -1 at the end; it returns 0 only for an empty buffer.
				for (int n; (n = in.read(buffer)) > 0;)
					page.append(buffer, 0, n);
				in.close();
			} finally {
				connection.disconnect();
			}
			// The song title is last, so commas in it stay in it.
			String[] fields = page.substring(page.indexOf("<body>") + 6, page.indexOf("</body>")).split(",", 7);
			// Fields: 0 current, 1 status, 2 peak, 3 max, 4 unique, 5 bitrate, 6 title.
			return new StreamInfo(fields[6], Integer.parseInt(fields[1]), Integer.parseInt(fields[0]),
					Integer.parseInt(fields[4]), Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
					Integer.parseInt(fields[5]));
		} catch (Exception e) {
			// A null tells the listener no status could be read.
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		// Runs on the main thread.
		listener.onMetadataReceived(info);
	}
}
