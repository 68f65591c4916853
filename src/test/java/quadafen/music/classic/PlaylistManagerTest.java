/*
 * Tests the playlist manager services under Robolectric by calling each service's onHandleIntent
 * through reflection with EXPAND, SAVE, LOAD and CANCEL intents, then reading back the broadcasts
 * it sent as "ACTION STATUS" strings. Each manager class keeps a static current playlist, which
 * expand fills from a template and tests clear with setCurrentPlaylist(null) so a later load has
 * to come from the file. Saved files live in the app's private storage. A local HttpServer held
 * back by latches lets a cancel arrive while an expansion waits on the network. Loops repeat the
 * checks for each album manager in ALBUMS, found by class name.
 */
package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist manager's jobs, started with the intents the album screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix joined with a key name, as in EXTRA + "STATUS" or EXTRA + "FILENAME", for extras in
	 * both directions.
	 */
	private static final String EXTRA = "quadafen.music.classic.PlaylistManager.extra.";
	/**
	 * Resolved through app.getFileStreamPath, so it sits in the app's files directory.
	 */
	private static final String FILE = "Audio66822_playlist.json";
	/**
	 * The id the template carries, and the id a loaded playlist must report.
	 */
	private static final String FOLDER = "Audio66822/playlist_483263_499528_66822";
	/**
	 * Each number gives the class "Audio" + number + "_PlaylistManager" and, with "Audio" in
	 * front, the intent prefix.
	 */
	private static final String[] ALBUMS = {"66822", "66828", "66841", "66846", "66847", "66850", "66860", "66890", "66929",
			"66931", "66934", "66936", "66954", "66956", "66957", "66963", "66964", "66978"};
	private Application app;
	private Audio66822_PlaylistManager manager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// create() runs onCreate only; the tests then call onHandleIntent directly, so each job
		// runs on the calling thread.
		manager = Robolectric.buildIntentService(Audio66822_PlaylistManager.class).create().get();
		// As on an album screen, whose builder lets the manager read asset playlists.
		new PlaylistExpander(app);
	}

	/**
	 * For "66828" this loads quadafen.music.classic.Audio66828_PlaylistManager; asSubclass throws
	 * ClassCastException if that class is not an IntentService.
	 */
	private static Class<? extends IntentService> manager(String album) throws Exception {
		return Class.forName("quadafen.music.classic.Audio" + album + "_PlaylistManager").asSubclass(IntentService.class);
	}

	private static Intent intent(String album, String action) {
		// Callers pass the album with its "Audio" prefix, so "Audio66822" and "LOAD" give
		// quadafen.music.classic.Audio66822.PlaylistManager.action.LOAD.
		return new Intent("quadafen.music.classic." + album + ".PlaylistManager.action." + action);
	}

	/** Handles an intent on a manager and returns what it broadcast, as "ACTION STATUS". */
	private List<String> handle(IntentService service, Intent intent) throws Exception {
		// Clearing first keeps broadcasts from earlier steps out of the list.
		shadowOf(app).clearBroadcastIntents();
		// onHandleIntent is protected, so it is looked up on IntentService; invoke still
		// dispatches to the manager's override.
		Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(service, intent);
		List<String> sent = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			sent.add(i.getAction().replaceAll(".*\\.", "") + " " + i.getStringExtra(EXTRA + "STATUS"));
		return sent;
	}

	/** EXPAND as Audio66822.expandPlaylist starts it, from the album's four arrays. */
	private List<String> expand(IntentService service, String album, Playlist template, String filename) throws Exception {
		Intent i = intent(album, "EXPAND");
		// Audio66822's arrays are passed for every album, so all managers get the same three
		// tracks.
		i.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio66822_track_files);
		i.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio66822_track_titles);
		i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio66822_track_descriptions);
		i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio66822_track_types);
		i.putExtra(EXTRA + "FILENAME", filename);
		i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// The setter is static, hence the null receiver; the template becomes the playlist the
		// expansion starts from.
		service.getClass().getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, template);
		return handle(service, i);
	}

	private Playlist template() {
		// Automatic, sequential, no repeat and owned by Audio66822, with FOLDER as its id.
		return new PlaylistExpander(app).setId(FOLDER).setSource(PlaylistSource.AUTOMATIC).setPlayOrder(PlayOrder.SEQUENTIAL)
				.setRepeatMode(RepeatMode.OFF).setOwner("quadafen.music.classic.Audio66822").build();
	}

	private List<String> load(IntentService service, String album, String filename, long maxAge) throws Exception {
		Intent i = intent(album, "LOAD");
		i.putExtra(EXTRA + "FILENAME", filename);
		// 86400000 ms is 24 hours; tests pass 0 where the age check must be off.
		i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return handle(service, i);
	}

	@Test
	public void expandBuildsTheAlbumFromItsArraysAndSavesIt() throws Exception {
		// Expansion and saving each broadcast once, in that order.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), expand(manager, "Audio66822", template(), FILE));
		Playlist list = Audio66822_PlaylistManager.getCurrentPlaylist();
		assertEquals(FOLDER, list.getId());
		// The m3u entry of the arrays is expanded into the two tracks it lists.
		assertEquals(3, list.size());
		assertEquals("track3.mp3", list.getItemUri(2));
		assertEquals("Bach tone 3 (E5)", list.getItem(2).getTitle());
		assertTrue(list.getItem(2).isAsset());
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio66822_PlaylistManager.getStatus(app));
	}

	@Test
	public void saveWritesTheFileAndLoadReadsItBack() throws Exception {
		expand(manager, "Audio66822", template(), "");
		// An empty filename turns saving off.
		assertFalse(app.getFileStreamPath(FILE).exists());
		Playlist saved = Audio66822_PlaylistManager.getCurrentPlaylist();
		// Position, repeat mode and shuffled order are changed after expanding, so the load has to
		// restore values that differ from the template.
		saved.setCurrentIndex(2);
		saved.setRepeatMode(RepeatMode.ALL_TRACKS);
		saved.setPlayOrder(PlayOrder.SHUFFLE);
		saved.shuffle();
		Intent save = intent("Audio66822", "SAVE");
		save.putExtra(EXTRA + "FILENAME", FILE);
		assertEquals(Arrays.asList("PLAYLIST_SAVED null"), handle(manager, save));

		// With the static playlist cleared, everything checked below comes from the saved file.
		Audio66822_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED null"), load(manager, "Audio66822", FILE, 86400000L));
		Playlist loaded = Audio66822_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isSamePlaylist(saved));
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals(saved.getItem(1).getTitle(), loaded.getItem(1).getTitle());
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		assertEquals(PlayOrder.SHUFFLE, loaded.getPlayOrder());
	}

	@Test
	public void aFileOlderThanMaxAgeIsStaleUnlessTheCheckIsOff() throws Exception {
		expand(manager, "Audio66822", template(), FILE);
		File file = app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
		// 90000000 ms is 25 hours, one hour past the 86400000 ms limit used next.
		json.put("timestamp", System.currentTimeMillis() - 90000000L);
		FileOutputStream out = new FileOutputStream(file);
		out.write(json.toString().getBytes("UTF-8"));
		out.close();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), load(manager, "Audio66822", FILE, 86400000L));
		// Same file, same age; only the zero limit lets it load.
		assertEquals(Arrays.asList("PLAYLIST_LOADED null"), load(manager, "Audio66822", FILE, 0L));
	}

	@Test
	public void aMissingFileIsNotFound() throws Exception {
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), load(manager, "Audio66822", "none.json", 86400000L));
	}

	@Test
	public void anEmptyFilenameIsALoadingError() throws Exception {
		assertEquals(Arrays.asList("ERROR ERROR_LOADING"), load(manager, "Audio66822", "", 86400000L));
	}

	@Test
	public void cancelStopsALoad() throws Exception {
		expand(manager, "Audio66822", template(), FILE);
		// The cancel goes through onStartCommand, as the system would send it, and it makes the
		// following load end as cancelled.
		manager.onStartCommand(intent("Audio66822", "CANCEL"), 0, 1);
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), load(manager, "Audio66822", FILE, 0L));
	}

	/** Serves an m3u on 127.0.0.1; the answer waits until the test releases it. */
	private static HttpServer serve(CountDownLatch asked, CountDownLatch answer) throws Exception {
		// Port 0 lets the system pick a free port, which remoteList reads back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// Signals that the request reached the server, then holds the reply up to 10 seconds
			// until answer is released.
			asked.countDown();
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// One 60-second entry titled "Remote" with a relative path.
			byte[] body = "#EXTM3U\n#EXTINF:60,Remote\nsong.mp3\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static Playlist remoteList(HttpServer server) {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
		// A single PLAYLIST-type item pointing at the served list, under the FOLDER id.
		return new Playlist(FOLDER, new ArrayList<AudioItem>(Arrays.asList(new AudioItem(url, "", "Radio", TrackType.PLAYLIST))));
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer server = serve(asked, answer);
		// Filled by the worker thread and read only after join.
		List<List<String>> sent = new ArrayList<List<String>>();
		// The expansion runs here so this test thread stays free to send the cancel while the
		// server holds its reply.
		Thread worker = new Thread(() -> {
			try {
				sent.add(expand(manager, "Audio66822", remoteList(server), ""));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		worker.start();
		// Waiting for the request makes sure the cancel lands while the expansion is blocked on
		// the network.
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		manager.onStartCommand(intent("Audio66822", "CANCEL"), 0, 1);
		// The reply is released only after the cancel, so the expansion finishes and can report
		// CANCELLED_EXPANDING.
		answer.countDown();
		worker.join();
		server.stop(0);
		assertEquals(Arrays.asList(Arrays.asList("ERROR CANCELLED_EXPANDING")), sent);
	}

	/** Entries of a remote m3u are remote files; a list that cannot be read fails the expansion. */
	@Test
	public void remotePlaylistsAreExpandedOverHttp() throws Exception {
		// Latches at zero never block, so the server answers at once.
		CountDownLatch now = new CountDownLatch(0);
		HttpServer server = serve(now, now);
		Playlist template = remoteList(server);
		String url = template.getItemUri(0);
		expand(manager, "Audio66822", template, "");
		server.stop(0);
		AudioItem remote = Audio66822_PlaylistManager.getCurrentPlaylist().getItem(0);
		// The relative entry song.mp3 is resolved against the list's URL.
		assertEquals(url.replace("list.m3u", "song.mp3"), remote.getUri());
		assertEquals("Remote", remote.getTitle());
		assertTrue(remote.isCacheable());
		// The server is stopped by now, so the list cannot be read and this second expansion must
		// fail.
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), expand(manager, "Audio66822", template, ""));
	}

	/** Every manager, with or without an album screen, expands, saves and loads back. */
	@Test
	public void everyManagerExpandsSavesAndLoads() throws Exception {
		for (String album : ALBUMS) {
			Class<? extends IntentService> c = manager(album);
			// buildService is used here because the class is only known at run time.
			IntentService service = Robolectric.buildService(c).create().get();
			String file = "Audio" + album + "_playlist.json";
			assertEquals(album, Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), expand(service, "Audio" + album, template(), file));
			// The cast makes invoke pass one null argument instead of a null argument array.
			c.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
			assertEquals(album, Arrays.asList("PLAYLIST_LOADED null"), load(service, "Audio" + album, file, 86400000L));
			Playlist loaded = (Playlist) c.getDeclaredMethod("getCurrentPlaylist").invoke(null);
			assertEquals(album, 3, loaded.size());
			assertEquals(album, FOLDER, loaded.getId());
		}
	}

	/** A file that is not a playlist ends the load as ERROR_LOADING, so the next screen start asks again. */
	@Test
	public void everyManagerReportsAFileItCannotReadAsALoadingError() throws Exception {
		// Mode 0 is Context.MODE_PRIVATE; the text cannot be parsed as JSON.
		FileOutputStream out = app.openFileOutput("broken.json", 0);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		for (String album : ALBUMS) {
			IntentService service = Robolectric.buildService(manager(album)).create().get();
			assertEquals(album, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), load(service, "Audio" + album, "broken.json", 0L));
		}
	}

	/** A cancel that comes before an expansion is reported once, as cancelled. */
	@Test
	public void everyManagerReportsAnExpansionCancelledBeforeItStartsOnce() throws Exception {
		for (String album : ALBUMS) {
			IntentService service = Robolectric.buildService(manager(album)).create().get();
			// The cancel comes before any job, and the expansion that follows must still report
			// it.
			service.onStartCommand(intent("Audio" + album, "CANCEL"), 0, 1);
			assertEquals(album, Arrays.asList("ERROR CANCELLED_EXPANDING"), expand(service, "Audio" + album, template(), ""));
		}
	}

	/** An EXPAND that names none of the album's arrays ends as ERROR_EXPANDING, not in a crash. */
	@Test
	public void everyManagerReportsAnExpansionWithoutArraysAsAnError() throws Exception {
		for (String album : ALBUMS) {
			IntentService service = Robolectric.buildService(manager(album)).create().get();
			manager(album).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, template());
			// The bare intent carries no resource ids and no filename.
			assertEquals(album, Arrays.asList("ERROR ERROR_EXPANDING"), handle(service, intent("Audio" + album, "EXPAND")));
		}
	}
}
