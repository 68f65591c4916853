/*
 * Checks three tasks that fetch track information: AssetInfoTask reads tags from an asset
 * descriptor, FileInfoTask reads them from a file path, and CacheTrackInfoTask reads a stream
 * server's status page. Both listeners append whatever they receive to the shared received list.
 * The result helper waits for the task, idles the main looper so the posted callback runs, demands
 * exactly one callback and removes it. This leaves the list empty for the next call in the same
 * test.
 */
package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/** Stands for a screen's callback helper: keeps what the task hands over. */
	private final List<Object> received = new ArrayList<Object>();
	private final TrackInfoListener trackListener = new TrackInfoListener() {
		@Override
		public void onTrackInfo(TrackInfo2 info) {
			received.add(info);
		}
	};
	private final StreamInfoListener streamListener = new StreamInfoListener() {
		@Override
		public void onMetadataReceived(StreamInfo info) {
			received.add(info);
		}
	};

	/** Lets a task started as the screens start it finish, and its result reach the main thread. */
	private Object result(AsyncTask<?, ?, ?> task) throws Exception {
		// get only waits for the background work. Without idling the main looper, the callback
		// would not have run and received would still be empty.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		// A null result still counts as one callback.
		assertEquals(1, received.size());
		return received.remove(0);
	}

	@Test
	public void bundledTrackGivesItsTags() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		Files.write(file.toPath(), new byte[] { 1, 2, 3, 4 });
		// The descriptor covers 3 bytes starting at offset 1 of the 4-byte file.
		AssetFileDescriptor descriptor = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 1, 3);
		// The shadow matches metadata by data source, so the task must open the same descriptor
		// with offset 1 and length 3 for these tags to be found.
		DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 1, 3);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1901");

		TrackInfo2 info = (TrackInfo2) result(new AssetInfoTask(trackListener).execute(descriptor));
		assertEquals("Artist", info.getArtist());
		assertEquals("Album", info.getAlbum());
		assertEquals("1901", info.getYear());
	}

	@Test
	public void liveStreamGivesItsServerStatus() throws Exception {
		// Port 0 lets the system pick a free port, and the server listens only on loopback.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The test expects the task to turn the stream URL into a request for /7.html on the same
		// host and port.
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Fields are current listeners 12, status 1, peak 40, max 100, unique 9 and
				// bitrate 128, followed by the title. The title "Song, live" must come back whole,
				// so everything after the sixth comma is expected to stay one field.
				byte[] page = "<html><body>12,1,40,100,9,128,Song, live</body></html>".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, page.length);
				OutputStream out = exchange.getResponseBody();
				out.write(page);
				out.close();
			}
		});
		server.start();
		try {
			String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
			StreamInfo info = (StreamInfo) result(new CacheTrackInfoTask(streamListener).execute(stream));
			assertEquals(12, info.getCurrentListeners());
			assertEquals(1, info.getStatus());
			assertEquals(40, info.getPeakListeners());
			assertEquals(100, info.getMaxListeners());
			assertEquals(9, info.getUniqueListeners());
			assertEquals(128, info.getBitrate());
			assertEquals("Song, live", info.getSongTitle());
		} finally {
			// Stopping with delay 0 closes the server at once, even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void unreadableTrackGivesNoInfo() throws Exception {
		String missing = new File("missing.mp3").getAbsolutePath();
		// The shadow throws when this path is set as the source, and the task is expected to
		// report null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
		assertNull(result(new FileInfoTask(trackListener).execute(missing)));
		// A host without a status page gives no stream status either.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		try {
			assertNull(result(new CacheTrackInfoTask(streamListener).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/")));
		} finally {
			server.stop(0);
		}
	}
}
