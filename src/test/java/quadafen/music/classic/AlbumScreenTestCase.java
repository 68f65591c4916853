package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * An album screen opened from the home screen as a user opens it, bound to a player and a cache service, with what it
 * starts run as the system would run it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AlbumScreenTestCase<S extends ListActivity> {
	/** What the test server sends for a remote track. */
	protected static final byte[] AUDIO = {'I', 'D', '3', 1, 2, 3};
	private static final String RINGTONE = "quadafen.music.classic.SetRingtoneService.";
	protected final Application app = RuntimeEnvironment.getApplication();
	private final Class<S> type;
	private final String folder;
	private final int millis;
	protected AudioService player;
	protected AudioCacheService cache;
	private ActivityController<S> controller;
	protected S screen;
	private HttpServer server;
	private NetworkInfo network;

	/** The screen, its album's asset folder and how long each bundled track lasts. */
	protected AlbumScreenTestCase(Class<S> type, String folder, int millis) {
		this.type = type;
		this.folder = folder;
		this.millis = millis;
	}

	@Before
	public void setUpAlbumScreen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String name : app.getAssets().list(folder))
			if (name.endsWith(".mp3"))
				ShadowMediaPlayer.addMediaInfo(asset(name), new ShadowMediaPlayer.MediaInfo(millis, 0));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bind(new Intent(app, AudioCacheService.class), cache);
		bindPlayer();
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** A new player, the one the screen gets when it binds. */
	protected void bindPlayer() {
		player = Robolectric.buildService(AudioService.class).create().get();
		bind(new Intent("quadafen.music.classic.audio.action.START", null, app, AudioService.class), player);
	}

	private void bind(Intent intent, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	private DataSource asset(String name) throws Exception {
		AssetFileDescriptor fd = app.getAssets().openFd(folder + "/" + name);
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		return source;
	}

	/** The tags a bundled track carries. */
	protected void tag(String track, String artist, String album, String year) throws Exception {
		DataSource source = asset(track);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** Taps the album on the home screen, opens the screen it starts and runs what that starts. */
	protected List<Intent> open() throws Exception {
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		List<String> albums = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
		((ViewGroup) dashboard.findViewById(R.id.dashboard_layout)).getChildAt(albums.indexOf(type.getName())).performClick();
		controller = Robolectric.buildActivity(type, shadowOf(dashboard).getNextStartedActivity()).setup();
		screen = controller.get();
		return run();
	}

	/** Leaves the screen, which saves its playlist, and runs what that starts. */
	protected void close() throws Exception {
		controller.pause().stop().destroy();
		run();
	}

	/** Leaves the screen and opens it again from the home screen. */
	protected List<Intent> restart() throws Exception {
		close();
		return open();
	}

	/** Hands each started intent to its service, in order, delivering the broadcasts, until all rest; returns the starts. */
	protected List<Intent> run() throws Exception {
		List<Intent> started = new ArrayList<Intent>();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			// The screen's binds are listed too: the player's START intent and the cache's plain one.
			if (intent.getAction() == null ? service == AudioCacheService.class : intent.getAction().endsWith(".START"))
				continue;
			started.add(intent);
			if (service == AudioService.class)
				player.onStartCommand(intent, 0, 1);
			else if (service == AudioCacheService.class)
				cache.onStartCommand(intent, 0, 1);
			else {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), intent).create().get(), intent);
			}
		}
		return started;
	}

	/** The last part of each action, or the class of an intent without one. */
	protected static List<String> names(List<Intent> intents) {
		List<String> names = new ArrayList<String>();
		for (Intent intent : intents)
			names.add((intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName()).replaceAll(".*\\.", ""));
		return names;
	}

	protected List<Intent> click(int id) throws Exception {
		screen.findViewById(id).performClick();
		return run();
	}

	protected List<Intent> menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		return run();
	}

	protected List<Intent> tap(int row) throws Exception {
		shadowOf(screen.getListView()).performItemClick(row);
		return run();
	}

	/** Long-presses a row and picks the context menu entry with that title; returns what it starts. */
	protected List<Intent> contextMenu(int row, int title) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		ListView list = screen.getListView();
		screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(row), row, row));
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
				screen.onContextItemSelected(menu.getItem(i));
				return run();
			}
		throw new AssertionError("no entry " + screen.getString(title));
	}

	/** Drags the seek bar to this position. */
	protected void seek(int position) throws Exception {
		SeekBar bar = seekBar();
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position, true);
		run();
	}

	protected SeekBar seekBar() {
		return (SeekBar) screen.findViewById(R.id.seekbar);
	}

	protected String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** The drawable resource an indicator shows. */
	protected int indicator(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The titles the list shows. */
	protected List<String> rows() {
		ListView list = screen.getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
		return titles;
	}

	/** The actions of the broadcasts sent so far that start with this prefix, without it. */
	protected List<String> broadcasts(String prefix) {
		List<String> sent = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (intent.getAction().startsWith(prefix))
				sent.add(intent.getAction().substring(prefix.length()));
		return sent;
	}

	/** Saves the screen's playlist file as its playlist manager saves it, with this track current (-1 for none). */
	protected void savePlaylist(int current, AudioItem... tracks) throws Exception {
		Playlist playlist = new Playlist(folder, new ArrayList<AudioItem>(Arrays.asList(tracks)));
		playlist.setCurrentIndex(current);
		new PlaylistFile(playlist).save(app, type.getSimpleName() + "_playlist.json");
	}

	/** Saves a playlist file of forty copies of the first track, with this one current. */
	protected void saveLongPlaylist(int current) throws Exception {
		AudioItem[] tracks = new AudioItem[40];
		for (int i = 0; i < tracks.length; i++)
			tracks[i] = new AudioItem("track1.mp3", "Tone " + i, "", TrackType.ASSET);
		savePlaylist(current, tracks);
	}

	/** Saves the screen's cache file with this track queued for download, as an earlier run of this cache service left it. */
	protected void queueInCacheFile(AudioCacheService service, String uri) throws Exception {
		service.setStatus(uri, CacheState.QUEUED);
		service.onStartCommand(new Intent("quadafen.music.classic.AudioCache.action.SAVE_CACHE")
				.putExtra("quadafen.music.classic.extra.FILENAME", type.getSimpleName() + "_cache.dat"), 0, 1);
		run();
	}

	/** Starts a server on 127.0.0.1 that sends AUDIO for every path but /7.html, a stream server's status page; returns its address. */
	protected String serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
					? "<html><body>12,1,40,100,9,128,Song</body></html>".getBytes("UTF-8") : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Takes the device off the network, or back on it. */
	protected void online(boolean on) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on)
			network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(on ? network : null);
	}

	/** Ringtone, notification and alarm sound on a row each start the ringtone service, once, with the row's track. */
	protected void assertSetsSounds(int row, String uri) throws Exception {
		int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < titles.length; i++) {
			List<Intent> started = contextMenu(row, titles[i]);
			assertEquals(1, started.size());
			Intent intent = started.get(0);
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertEquals(uri, ((AudioItem) intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).getUri());
			assertEquals(folder, intent.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
			assertEquals(types[i], intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
		}
	}

	/** Share on a row sends this text as plain text. */
	protected void assertShares(int row, String text) throws Exception {
		contextMenu(row, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Track info on a row shows a dialog with these. */
	protected void assertTrackInfo(int row, String title, String artist, String album, String year, String description) throws Exception {
		contextMenu(row, R.string.audio_context_menu_track_info);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(title, dialogText(R.id.title_text));
		assertEquals(artist, dialogText(R.id.artist_text));
		assertEquals(album, dialogText(R.id.album_text));
		assertEquals(year, dialogText(R.id.year_text));
		assertEquals(description, dialogText(R.id.description_text));
	}
}
