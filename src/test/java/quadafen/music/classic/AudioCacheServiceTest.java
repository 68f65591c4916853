/*
 * Tests the audio cache service against a local HTTP server. It covers saving and loading the map
 * file, downloading only when a network is active, ending in error on a missing track or an HTML
 * page, deleting a cached file and cancelling a running download. The service does its work by
 * starting helper intent services. The tests run these on the test thread through reflection, then
 * idle the main looper so broadcasts reach the shadow application. The broadcasts are read back by
 * action suffix and status extra.
 */
package quadafen.music.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Action prefix; send appends the action name, such as DOWNLOAD or DELETE.
	 */
	private static final String ACTION = "quadafen.music.classic.AudioCache.action.";
	private static final String FROM_URI = "quadafen.music.classic.extra.FROM_URI";
	/**
	 * The same body is served for track.mp3 and page.html, so the HTML page's failure in the error
	 * test can come only from its Content-Type header.
	 */
	private static final byte[] TRACK = {'I', 'D', '3', 1, 2, 3, 4, 5};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The slow handler counts slowStarted down after its first bytes, then waits on slowGoOn for
	 * up to 10 s before writing the rest; the cancel test uses both to catch a download
	 * mid-transfer.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private final CountDownLatch slowGoOn = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	/**
	 * The Accept header of the latest request is written on the server's thread and read by the
	 * test thread, hence volatile.
	 */
	private volatile String accept;
	private AudioCacheService service;

	@Before
	public void start() throws Exception {
		// track.mp3 is audio, page.html an HTML page, slow.mp3 waits after its first bytes, the rest is 404.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			if (path.equals("/track.mp3") || path.equals("/page.html")) {
				exchange.sendResponseHeaders(200, TRACK.length);
				exchange.getResponseBody().write(TRACK);
			} else if (path.equals("/slow.mp3")) {
				// A length of 0 means chunked transfer, so the body can arrive in two parts with a
				// pause between them.
				exchange.sendResponseHeaders(200, 0);
				final OutputStream body = exchange.getResponseBody();
				body.write(TRACK);
				body.flush();
				slowStarted.countDown();
				try {
					slowGoOn.await(10, TimeUnit.SECONDS);
					body.write(TRACK);
				} catch (Exception e) {
				}
			} else {
				// A length of -1 means no body is sent.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		// Port 0 above lets the system pick a free port, which is read back here to build the base
		// URL.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// As Audio66822's CacheServiceConnection does once bound.
		service = (AudioCacheService) ((ServiceBinder) Robolectric.buildService(AudioCacheService.class)
				.create().get().onBind(new Intent(app, AudioCacheService.class))).getService();
		service.loadCache("Audio66822_cache.dat");
		// loadCache starts a loader, which is run here, and its broadcasts are then dropped so
		// that each test begins with an empty broadcast list.
		runNextStartedService();
		shadowOf(app).clearBroadcastIntents();
	}

	@After
	public void stop() {
		// Releases any slow.mp3 handler still waiting before the server stops.
		slowGoOn.countDown();
		server.stop(0);
	}

	/** Runs the service the cache service started (downloader, loader, saver) and delivers its broadcasts. */
	private void runNextStartedService() throws Exception {
		final Intent intent = shadowOf(app).getNextStartedService();
		final IntentService started = Robolectric.buildService(
				Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).get();
		// onHandleIntent is protected, so it is called through reflection to do the started
		// service's work right here on the test thread.
		final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(started, intent);
		// Idling the main looper delivers what the work posted back, including status broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String action, String uri) {
		service.onStartCommand(new Intent(ACTION + action).putExtra(FROM_URI, uri), 0, 1);
	}

	private List<String> broadcasts(String prefix) {
		final List<String> names = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().startsWith(prefix)) {
				final String status = intent.getStringExtra("quadafen.music.classic.extra.STATUS");
				// Each entry is the action suffix, plus a space and the status extra when there is
				// one, for example "STATUS_CHANGE QUEUED" or "DOWNLOADED".
				names.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
			}
		}
		return names;
	}

	@Test
	public void savesTheCacheMapToItsFileAndLoadsItBack() throws Exception {
		final String uri = base + "track.mp3";
		service.setDownloaded(uri, true);
		service.setStatus(uri, CacheState.DOWNLOADED);
		// Saving goes through a SAVE_CACHE start command naming the map file; the started saver
		// must leave that file in the app's files directory.
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE")
				.putExtra("quadafen.music.classic.extra.FILENAME", "Audio66822_cache.dat"), 0, 1);
		runNextStartedService();
		assertTrue(new File(app.getFilesDir(), "Audio66822_cache.dat").exists());

		// A second service instance, never bound, loads the same file to show that the saved map
		// is read back by a new service.
		final AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.onStartCommand(new Intent(ACTION + "LOAD_CACHE")
				.putExtra("quadafen.music.classic.extra.FILENAME", "Audio66822_cache.dat"), 0, 1);
		runNextStartedService();
		assertTrue(other.isCached(uri));
		assertEquals(CacheState.DOWNLOADED, other.getStatus(uri));
		assertTrue(broadcasts("quadafen.music.classic.AudioCache.broadcast.").containsAll(Arrays.asList("SAVED", "LOADED")));
	}

	@Test
	public void downloadsARemoteTrackIntoTheCacheWhenOnline() throws Exception {
		final String uri = base + "track.mp3";
		final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network, a download request must start no service.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		send("DOWNLOAD", uri);
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(connectivity).setActiveNetworkInfo(online);

		send("DOWNLOAD", uri);
		runNextStartedService();
		assertEquals("audio/*", accept);
		assertTrue(service.isCached(uri));
		assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getFinalPath(uri)).toPath()));
		// Status changes and the plain DOWNLOADING and DOWNLOADED broadcasts are interleaved in
		// this order.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), broadcasts("quadafen.music.classic.AudioCache.broadcast."));

		// The player plays the downloaded copy, not the remote track.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.getFinalPath(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final AudioService player = Robolectric.buildService(AudioService.class).create().get();
		player.setPlaylist(new Playlist("Audio66822/playlist_483263_499528_66822",
				Arrays.asList(new AudioItem(uri, "Remote", "", TrackType.URL))));
		player.onStartCommand(new Intent(player.getPlayAction()), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());
	}

	@Test
	public void aMissingTrackOrAnHtmlPageEndsInError() throws Exception {
		// Both a 404 and a text/html response must end as ERROR, with no file at the final path.
		for (String uri : new String[] {base + "gone.mp3", base + "page.html"}) {
			send("DOWNLOAD", uri);
			runNextStartedService();
			assertEquals(CacheState.ERROR, service.getStatus(uri));
			assertFalse(service.isCached(uri));
			assertFalse(new File(service.getFinalPath(uri)).exists());
		}
		assertTrue(broadcasts("quadafen.music.classic.AudioCache.broadcast.").contains("ERROR"));
	}

	@Test
	public void deletesACachedTrack() throws Exception {
		final String uri = base + "track.mp3";
		send("DOWNLOAD", uri);
		runNextStartedService();
		final File file = new File(service.getFinalPath(uri));
		assertTrue(file.exists());

		// Deletion runs on an AsyncTask; running its executor inline lets the delete finish before
		// the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		send("DELETE", uri);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		assertEquals(CacheState.READY, service.getStatus(uri));
		assertTrue(broadcasts("quadafen.music.classic.AudioCache.broadcast.").contains("DELETED"));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		final String uri = base + "slow.mp3";
		send("DOWNLOAD", uri);
		// The downloader is driven through onStartCommand rather than runNextStartedService, and
		// the test waits until slow.mp3 has sent its first bytes.
		final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheState.DOWNLOADING, service.getStatus(uri));

		service.cancelDownload(uri);
		// cancelDownload starts another intent to the downloader, which is passed on here with
		// start id 2.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Only then is the slow response released, so the cancel is seen before the transfer can
		// end.
		slowGoOn.countDown();
		// Polls up to 500 times at 10 ms, about 5 s, idling the looper each time so that the
		// CANCELLED status can arrive.
		for (int i = 0; i < 500 && service.getStatus(uri) != CacheState.CANCELLED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(CacheState.CANCELLED, service.getStatus(uri));
		assertFalse(new File(service.getFinalPath(uri)).exists());
	}
}
