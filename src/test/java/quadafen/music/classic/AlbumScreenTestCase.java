/*
 * Drives one album screen end to end under Robolectric. Each test opens the screen by clicking its
 * entry on the home screen. It then hands every service the screen starts to the matching service
 * object until none remain, so the player, the cache and one-shot intent services act as they
 * would on a device. Setup registers a media length for each bundled mp3 and binds fresh
 * AudioService and AudioCacheService objects, which the screen receives when it binds. Helpers
 * click views, menu items, rows and context menu entries, each followed by run(), and read back
 * rows, texts, indicators and broadcasts. Subclasses supply the screen class, asset folder, track
 * length, expected titles and the screen's own test for a cached track.
 */
package quadafen.music.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * An album screen opened from the home screen as a user opens it, bound to a player and a cache service, with what it
 * starts run as the system would run it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AlbumScreenTestCase<S extends ListActivity> {
	/** What the test server sends for a remote track. */
	protected static final byte[] AUDIO = {'I', 'D', '3', 1, 2, 3};
	/**
	 * Prefix of the extra keys on the SetRingtoneService intent; the ringtone test joins it with
	 * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE.
	 */
	private static final String RINGTONE = "quadafen.music.classic.SetRingtoneService.";
	/** The context menu entries that set a track as ringtone, notification sound and alarm sound. */
	private static final int[] SOUNDS = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
			R.string.audio_context_menu_alarm_sound};
	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The screen class; its simple name also builds the playlist file name, the cache file name
	 * and the playlist manager's broadcast prefix.
	 */
	private final Class<S> type;
	private final String folder;
	/**
	 * Length given to every bundled mp3 in setup, so the total time, the seek bar maximum and the
	 * seek targets all derive from it.
	 */
	private final int millis;
	private final List<String> tracks;
	/**
	 * Replaced whenever bindPlayer runs; the screen connects to the player registered at the
	 * moment it binds.
	 */
	protected AudioService player;
	protected AudioCacheService cache;
	/**
	 * Kept so restart can take the screen through pause, stop and destroy, and so a test can
	 * recreate it.
	 */
	private ActivityController<S> controller;
	protected S screen;
	/**
	 * Set only by serve(); stays null in tests that never call it.
	 */
	private HttpServer server;
	/**
	 * The network info that online(false) removed, put back by online(true); calling online(true)
	 * without an earlier online(false) sets no network.
	 */
	private NetworkInfo network;

	/** The screen, its album's asset folder, how long each bundled track lasts and the titles the expanded album shows. */
	protected AlbumScreenTestCase(Class<S> type, String folder, int millis, String... titles) {
		this.type = type;
		this.folder = folder;
		this.millis = millis;
		// Kept as a list so it compares directly with rows().
		this.tracks = Arrays.asList(titles);
	}

	/** Whether the screen counts this track as cached. */
	protected abstract boolean cached(String uri);

	@Before
	public void setUpAlbumScreen() throws Exception {
		// Storage is mounted so the ringtone entries reach their service; one test removes it
		// later to get the toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTask work runs inline on the thread that starts the task instead of on a pool, so
		// loads, expansions and info reads are done by the time run() idles the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A media source from an asset descriptor is keyed as asset@ plus its offset, so keys made
		// in asset() match those made from the same descriptors when the screen plays or reads
		// tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Only names ending in .mp3 get media info: a length of millis and no preparation delay.
		for (String name : app.getAssets().list(folder))
			if (name.endsWith(".mp3"))
				ShadowMediaPlayer.addMediaInfo(asset(name), new ShadowMediaPlayer.MediaInfo(millis, 0));
		// The cache service is made once per test and stays bound across restarts; the player
		// stays the same too unless bindPlayer runs again.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bind(new Intent(app, AudioCacheService.class), cache);
		bindPlayer();
	}

	/**
	 * Stops a server started by serve() with no delay, so it does not outlive the test.
	 */
	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** A new player, the one the screen gets when it binds. */
	protected void bindPlayer() {
		player = Robolectric.buildService(AudioService.class).create().get();
		// The bind is registered for this exact intent, with the START action that run() later
		// skips as the screen's bind.
		bind(new Intent("quadafen.music.classic.audio.action.START", null, app, AudioService.class), player);
	}

	private void bind(Intent intent, Service service) {
		// Registers the service's binder so a bindService call with a matching intent connects to
		// this service object.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	private DataSource asset(String name) throws Exception {
		// The descriptor is closed once the key is built; the shadows need only the DataSource.
		AssetFileDescriptor fd = app.getAssets().openFd(folder + "/" + name);
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		return source;
	}

	/** The tags a bundled track carries. */
	protected void tag(String track, String artist, String album, String year) throws Exception {
		// Only artist, album and year are registered for this key; the title is not set.
		DataSource source = asset(track);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** Taps the album on the home screen, opens the screen it starts and runs what that starts. */
	protected List<Intent> open() throws Exception {
		// The home screen's buttons follow the order of activity_000_classes, so the index of this
		// screen's class name picks its button.
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		List<String> albums = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
		((ViewGroup) dashboard.findViewById(R.id.dashboard_layout)).getChildAt(albums.indexOf(type.getName())).performClick();
		// The screen is built from the intent the click started, so it sees whatever that intent
		// carries.
		controller = Robolectric.buildActivity(type, shadowOf(dashboard).getNextStartedActivity()).setup();
		screen = controller.get();
		return run();
	}

	/** Leaves the screen, which saves its playlist, runs what that starts and opens the screen again from the home screen. */
	protected List<Intent> restart() throws Exception {
		// Leaving saves the playlist; run() delivers what that starts before open() builds a new
		// screen from the home screen.
		controller.pause().stop().destroy();
		run();
		return open();
	}

	/** Hands each started intent to its service, in order, delivering the broadcasts, until all rest; returns the starts. */
	protected List<Intent> run() throws Exception {
		List<Intent> started = new ArrayList<Intent>();
		// Idles first so work queued by the last click or lifecycle step has started its services
		// before the loop looks.
		shadowOf(Looper.getMainLooper()).idle();
		// Each pass idles the main looper after the intent is handled, so services and broadcasts
		// it caused are seen next; the loop ends only when no started intent is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			// The screen's binds are listed too: the player's START intent and the cache's plain one.
			if (intent.getAction() == null ? service == AudioCacheService.class : intent.getAction().endsWith(".START"))
				continue;
			// Kept in start order, which the tests compare by name.
			started.add(intent);
			// Player and cache intents go to the bound objects so the tests read their state; any
			// other service is taken for an IntentService built fresh for each intent.
			if (service == AudioService.class)
				player.onStartCommand(intent, 0, 1);
			else if (service == AudioCacheService.class)
				cache.onStartCommand(intent, 0, 1);
			else {
				// onHandleIntent is protected, so it is called by reflection, at once on this
				// thread, instead of through the service's worker thread.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				// asSubclass throws ClassCastException for a started service that is not an
				// IntentService.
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
		// Calls the list's item click listener for that position, as a tap would.
		shadowOf(screen.getListView()).performItemClick(row);
		return run();
	}

	/** Long-presses a row and picks the context menu entry with that title; returns what it starts. */
	protected List<Intent> contextMenu(int row, int title) throws Exception {
		// A menu built here and filled by the screen's own onCreateContextMenu stands in for a
		// long press.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		ListView list = screen.getListView();
		// Row serves as both position and id; getChildAt(row) is the row view only if that row is
		// laid out, else null.
		screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(row), row, row));
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
				screen.onContextItemSelected(menu.getItem(i));
				return run();
			}
		// Reached when the screen added no entry with that title for this row.
		throw new AssertionError("no entry " + screen.getString(title));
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
		// getCreatedFromResId gives the resource the drawable came from, so tests compare against
		// R.drawable ids.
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
		// Covers every broadcast since the test began or since the last clearBroadcastIntents, in
		// sending order.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (intent.getAction().startsWith(prefix))
				sent.add(intent.getAction().substring(prefix.length()));
		return sent;
	}

	/** Saves the screen's playlist file as its playlist manager saves it, with this track current (-1 for none). */
	protected void savePlaylist(int current, AudioItem... tracks) throws Exception {
		Playlist playlist = new Playlist(folder, new ArrayList<AudioItem>(Arrays.asList(tracks)));
		playlist.setCurrentIndex(current);
		// The file is the screen's simple name plus _playlist.json, the file the first test sees
		// written, so the next open loads this list instead of expanding the album.
		new PlaylistFile(playlist).save(app, type.getSimpleName() + "_playlist.json");
	}

	/** Saves the screen's cache file with this track queued for download, as an earlier run of this cache service left it. */
	protected void queueInCacheFile(AudioCacheService service, String uri) throws Exception {
		// Set on the given service, which may be an instance other than the bound cache.
		service.setStatus(uri, CacheState.QUEUED);
		// SAVE_CACHE with the screen's cache file name writes that service's states where the
		// screen's cache later loads them.
		service.onStartCommand(new Intent("quadafen.music.classic.AudioCache.action.SAVE_CACHE")
				.putExtra("quadafen.music.classic.extra.FILENAME", type.getSimpleName() + "_cache.dat"), 0, 1);
		run();
	}

	/** Starts a server on 127.0.0.1 that sends AUDIO for every path but /7.html, a stream server's status page; returns its address. */
	protected String serve() throws Exception {
		// Port 0 lets the system pick a free port, read back when the address is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Every path answers 200 with audio/mpeg; /7.html gets the fixed HTML body, every
			// other path gets AUDIO.
			byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
					? "<html><body>12,1,40,100,9,128,Song</body></html>".getBytes("UTF-8") : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The exact body length is sent, so the client reads a fixed-length body.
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
		// Saved before it is cleared, so the next online(true) restores this same object.
		if (!on)
			network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(on ? network : null);
	}

	/** Track info on a row shows a dialog with these. */
	protected void assertTrackInfo(int row, String title, String artist, String album, String year, String description) throws Exception {
		// Reads the latest dialog, so the info dialog must be the last one shown; with tasks run
		// inline its texts are set by the time the menu pick returns.
		contextMenu(row, R.string.audio_context_menu_track_info);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(title, dialogText(R.id.title_text));
		assertEquals(artist, dialogText(R.id.artist_text));
		assertEquals(album, dialogText(R.id.album_text));
		assertEquals(year, dialogText(R.id.year_text));
		assertEquals(description, dialogText(R.id.description_text));
	}

	/** Lets this much time pass on the main thread. */
	protected void idle(int millis) {
		// Advances the main looper's clock and runs what falls due, so delayed posts such as the
		// seek bar update and the clock's blink fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A field of the screen: the album screens name their playlist and track info flag alike but share no type. */
	private Object field(String name) throws Exception {
		// Looked up on the concrete screen class; a missing field throws NoSuchFieldException.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(screen);
	}

	private Playlist playlist() throws Exception {
		return (Playlist) field("playlist");
	}

	/** A time as the screen shows it. */
	private static String time(int millis) {
		// Always m:ss with unbounded minutes, e.g. 75000 gives 1:15; this matches
		// TimeFormatter.format only below one hour, where that switches to h:mm:ss.
		return String.format("%d:%02d", millis / 60000, millis / 1000 % 60);
	}

	@Test
	public void opensWithTheAlbumExpandedSavedAndLoadedOnTheNextStartAndPlaysTheFirstTrack() throws Exception {
		// The screen's playlist manager broadcasts under a prefix built from the screen's simple
		// name.
		String manager = "quadafen.music.classic." + type.getSimpleName() + ".PlaylistManager.broadcast.";
		// With no playlist file yet, the first open loads, expands the album and saves it.
		assertEquals(Arrays.asList("LOAD", "AudioCacheLoader", "EXPAND", "PLAY"), names(open()));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts(manager));
		assertTrue(app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
		assertEquals(tracks, rows());
		assertTrue(player.isPlaying());
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		assertEquals(tracks.get(0), text(R.id.track_title));

		// Cleared so only the broadcasts caused by the restart are compared.
		shadowOf(app).clearBroadcastIntents();
		List<String> started = names(restart());
		assertEquals("LOAD", started.get(0));
		assertFalse(started.contains("EXPAND"));
		// On leaving, the playlist is saved; on reopening, it is loaded from the file and saved
		// again, without an expansion.
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts(manager));
		assertEquals(tracks, rows());
		assertTrue(playlist().isSamePlaylist(player.getPlaylist()));
		assertTrue(playlist().isEqualTo(player.getPlaylist()));
		assertTrue(player.isPlaying());
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		// Play while already playing leaves the player playing.
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(tracks.get(0), text(R.id.track_title));
	}

	@Test
	public void tappingATrackPlaysItWithTitleTimesAndSeekBar() throws Exception {
		open();
		tap(1);
		assertTrue(player.isPlaying());
		assertEquals("track2.mp3", player.getCurrentItem().getUri());
		assertEquals(tracks.get(1), player.getCurrentItem().getTitle());
		assertEquals(tracks.get(1), text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(time(millis), text(R.id.time_total));
		SeekBar bar = seekBar();
		assertTrue(bar.isEnabled());
		assertEquals(millis, bar.getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		idle(1000);
		// After a second of looper time the bar reads about 1000, allowing 100 either way.
		assertEquals(1000, bar.getProgress(), 100);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void aTrackThatCannotPlayShowsItsMessageAsTheTitle() throws Exception {
		// Current index -1, so nothing is selected until the tap; the screen's title then shows
		// the failure message built from the track's title.
		savePlaylist(-1, new AudioItem("missing.mp3", "Lost tone", "", TrackType.ASSET));
		open();
		tap(0);
		assertEquals("Cannot play Lost tone", text(R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		open();
		SeekBar bar = seekBar();
		// Called as a user drag would call it (fromUser true), to half the track length.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis / 2, true);
		run();
		assertEquals(millis / 2, player.getPosition());
		assertEquals(millis / 2, bar.getProgress());
		assertEquals(time(millis / 2), text(R.id.time_current));
	}

	@Test
	public void buttonsPausePlayNextPreviousAndStopDriveThePlayerAndThePausedTimeBlinks() throws Exception {
		open();
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		View clock = screen.findViewById(R.id.time_current);
		// Right after pausing, the clock is hidden; half a second later it shows again.
		assertEquals(View.INVISIBLE, clock.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, clock.getVisibility());
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// While playing, the clock stays visible.
		idle(1500);
		assertEquals(View.VISIBLE, clock.getVisibility());
		click(R.id.next);
		assertEquals("track2.mp3", player.getCurrentItem().getUri());
		assertEquals(tracks.get(1), text(R.id.track_title));
		click(R.id.prev);
		assertTrue(player.isPlaying());
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		assertEquals(tracks.get(0), text(R.id.track_title));
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuSetOrderAndIndicatorsAndSurviveARestart() throws Exception {
		open();
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
		menu(R.id.shuffle_mode_on);
		assertEquals(PlayOrder.SHUFFLE, player.getPlayOrder());
		assertEquals(PlayOrder.SHUFFLE, playlist().getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		// The shuffle order is copied before next, so the test can check next follows it and that
		// restart keeps the same order.
		int[] order = playlist().shuffled.clone();
		click(R.id.next);
		assertEquals(order[1], playlist().getCurrentIndex());
		// Items and icons are paired by index with RepeatMode.values()[i], so each pass checks the
		// player, the playlist and the indicator.
		int[] items = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
		int[] icons = {R.drawable.ic_indicator_repeat_off, R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all};
		for (int i = 0; i < items.length; i++) {
			menu(items[i]);
			assertEquals(RepeatMode.values()[i], player.getRepeatMode());
			assertEquals(RepeatMode.values()[i], playlist().getRepeatMode());
			assertEquals(icons[i], indicator(R.id.indicator_repeat));
		}

		// The loop ends on repeat all, which the restart must keep along with shuffle.
		restart();
		assertEquals(PlayOrder.SHUFFLE, player.getPlayOrder());
		assertEquals(PlayOrder.SHUFFLE, playlist().getPlayOrder());
		assertArrayEquals(order, playlist().shuffled);
		assertEquals(RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals(RepeatMode.ALL_TRACKS, playlist().getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_off);
		assertEquals(PlayOrder.SEQUENTIAL, player.getPlayOrder());
		assertEquals(PlayOrder.SEQUENTIAL, playlist().getPlayOrder());
		assertEquals(RepeatMode.OFF, player.getRepeatMode());
		assertEquals(RepeatMode.OFF, playlist().getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
	}

	@Test
	public void trackInfoShowsTitleAlbumArtistYearAndDescription() throws Exception {
		open();
		// The tags are registered after open and before the info task reads the track.
		tag("track1.mp3", "Artist", "Tones", "1800");
		assertTrackInfo(0, tracks.get(0), "Artist", "Tones", "1800", "One-second test tone, 440 Hz");
		// The screen's track info flag is still set while the dialog shows.
		assertEquals(true, field("showingTrackInfo"));
	}

	@Test
	public void turningTheDeviceWhileTrackInfoLoadsKeepsTheScreenAndReloadsTheAlbum() throws Exception {
		open();
		// The info task stays pending, so its progress dialog is still up when the screen is made again.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextMenu(0, R.string.audio_context_menu_track_info);
		// Recreating the screen keeps the still-pending info task's dialog, which is restored on
		// the new screen.
		screen = controller.recreate().get();
		// Android prepares the restored dialog while the playlist still loads; Robolectric leaves that step out.
		Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
		prepare.setAccessible(true);
		prepare.invoke(screen, 3, ShadowDialog.getLatestDialog());
		// The album loads and every title is listed despite the restored dialog.
		run();
		assertEquals(tracks, rows());
	}

	@Test
	public void ringtoneNotificationAndAlarmSoundStartTheRingtoneServiceWithTheTrack() throws Exception {
		open();
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < SOUNDS.length; i++) {
			// Row 1 is track2.mp3; each entry starts exactly one intent, carrying the track, its
			// folder and the RingtoneManager type at the same index.
			List<Intent> started = contextMenu(1, SOUNDS[i]);
			assertEquals(1, started.size());
			Intent intent = started.get(0);
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertEquals("track2.mp3", ((AudioItem) intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).getUri());
			assertEquals(folder, intent.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
			assertEquals(types[i], intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
		}
	}

	@Test
	public void shareSendsTheTrackAsPlainText() throws Exception {
		open();
		contextMenu(1, R.string.audio_context_menu_share);
		// Share starts an activity rather than a service, so it is read from the screen's started
		// activities.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Listening to " + tracks.get(1), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aLiveStreamOrMissingStorageGivesAToastInsteadOfASound() throws Exception {
		savePlaylist(-1, new AudioItem("http://radio.invalid/;stream.mp3", "Radio", "", TrackType.STREAM),
				new AudioItem("track1.mp3", "Tone", "", TrackType.ASSET));
		open();
		String[] sounds = {"ringtone", "notification sound", "alarm sound"};
		for (int i = 0; i < SOUNDS.length; i++) {
			// Row 0 is the live stream: each sound entry starts nothing and shows its toast.
			assertTrue(contextMenu(0, SOUNDS[i]).isEmpty());
			assertEquals("A live stream cannot be set as " + sounds[i] + ".", ShadowToast.getTextOfLatestToast());
		}
		// With storage removed, the same entries on the bundled track also start nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		for (int i = 0; i < SOUNDS.length; i++) {
			assertTrue(contextMenu(1, SOUNDS[i]).isEmpty());
			assertEquals("Cannot set " + sounds[i] + ": no external storage.", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void refreshExpandsTheAlbumAgain() throws Exception {
		savePlaylist(-1, new AudioItem("track2.mp3", "Old", "", TrackType.ASSET));
		open();
		// The saved one-track list is loaded on open, not expanded.
		assertEquals(Arrays.asList("Old"), rows());
		Playlist before = playlist();
		// Refresh starts only EXPAND and replaces the playlist object with the full album, first
		// row track1.mp3.
		assertEquals(Arrays.asList("EXPAND"), names(menu(R.id.refresh)));
		assertNotSame(before, playlist());
		assertEquals(tracks, rows());
		assertEquals("track1.mp3", ((AudioItem) screen.getListAdapter().getItem(0)).getUri());
	}

	@Test
	public void goToCurrentTrackScrollsToIt() throws Exception {
		// Forty rows, more than the list shows at once, so scrolling shows in the first visible
		// position.
		AudioItem[] forty = new AudioItem[40];
		for (int i = 0; i < forty.length; i++)
			forty[i] = new AudioItem("track1.mp3", "Tone " + i, "", TrackType.ASSET);
		savePlaylist(30, forty);
		open();
		// The first track started when the screen opened; the list is scrolled away from it.
		ListView list = screen.getListView();
		list.setSelection(30);
		idle(100);
		assertEquals(30, list.getFirstVisiblePosition());
		menu(R.id.goto_current_track);
		idle(100);
		// Going to the current track scrolls the list back to the top, to the first track.
		assertEquals(0, list.getFirstVisiblePosition());

		// After tapping row 20 it is current; with the list scrolled to the top, going there puts
		// it first and selects it.
		tap(20);
		list.setSelection(0);
		idle(100);
		assertTrue(list.getLastVisiblePosition() < 20);
		menu(R.id.goto_current_track);
		idle(100);
		assertEquals(20, list.getFirstVisiblePosition());
		assertEquals(20, list.getSelectedItemPosition());
	}

	/**
	 * The screen's cache file from an earlier run holds one remote track queued for download, one marked downloaded whose
	 * file is gone and one marked playing: offline the screen clears the stale states and keeps the download queued;
	 * online it downloads the queued track and plays it.
	 */
	@Test
	public void remoteTracksInThePlaylistFileShowTheirCacheStateAndDownloadWhenOnline() throws Exception {
		String base = serve();
		String queued = base + "queued.mp3";
		String gone = base + "gone.mp3";
		String stale = base + "stale.mp3";
		savePlaylist(-1, new AudioItem(queued, "Queued", "", TrackType.URL), new AudioItem(gone, "Gone", "", TrackType.URL),
				new AudioItem(stale, "Stale", "", TrackType.URL));
		// A separate cache service stands for the earlier run; its states reach the screen only
		// through the file.
		AudioCacheService earlier = Robolectric.buildService(AudioCacheService.class).create().get();
		earlier.setStatus(gone, CacheState.DOWNLOADED);
		earlier.setDownloaded(gone, true);
		earlier.setStatus(stale, CacheState.PLAYING);
		queueInCacheFile(earlier, queued);
		// Offline before the first open, so nothing may start FileDownloader.
		online(false);
		assertFalse(names(open()).contains("FileDownloader"));
		// The cache file may load only after the first refresh; the second open sees it.
		assertFalse(names(restart()).contains("FileDownloader"));
		assertEquals(Arrays.asList("Queued", "Gone", "Stale"), rows());
		assertEquals(CacheState.QUEUED, cache.getStatus(queued));
		assertFalse(cached(queued));
		assertFalse(cache.isCached(gone));
		assertEquals(CacheState.STOPPED, cache.getStatus(stale));

		// Online, the remote tracks play too.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
		online(true);
		// Back online, the restart starts FileDownloader; the queued track is fetched from the
		// local server, becomes current, and its cached file holds exactly AUDIO.
		assertTrue(names(restart()).contains("FileDownloader"));
		assertEquals(queued, player.getCurrentItem().getUri());
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(queued));
		assertTrue(cached(queued));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFinalPath(queued)).toPath()));
	}
}
