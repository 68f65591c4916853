package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The album screen Audio66956, opened from the home screen as a user does, with the services it binds and starts. */
@RunWith(RobolectricTestRunner.class)
public class Audio66956Test {
	private static final String FOLDER = "Audio66956/playlist_483263_499528_66956";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio66956> controller;
	private Audio66956 screen;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (int i = 1; i <= 3; i++)
			ShadowMediaPlayer.addMediaInfo(asset(i), new MediaInfo(200000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		player = (AudioService) bound(AudioService.class, new Intent("quadafen.music.classic.audio.action.START", null, app, AudioService.class));
		cache = (AudioCacheService) bound(AudioCacheService.class, new Intent(app, AudioCacheService.class));
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	private static DataSource asset(int track) throws IOException {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/track" + track + ".mp3");
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		return source;
	}

	/** The service the screen gets when it binds with this intent. */
	private Service bound(Class<? extends Service> type, Intent bind) {
		IBinder binder = Robolectric.buildService(type, bind).create().get().onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), binder);
		return ((ServiceBinder) binder).getService();
	}

	/** Home screen, tap the album: the screen opens with the intent the home screen started. */
	private void open() throws Exception {
		Dashboard_000 home = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		List<String> classes = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes));
		((ViewGroup) home.findViewById(R.id.dashboard_layout)).getChildAt(classes.indexOf(Audio66956.class.getName())).performClick();
		controller = Robolectric.buildActivity(Audio66956.class, shadowOf(home).getNextStartedActivity()).setup();
		screen = controller.get();
		run();
	}

	private void restart() throws Exception {
		controller.pause().stop().destroy();
		open();
	}

	/** Hands what the screen started to the bound services, runs the intent services and delivers their broadcasts. */
	private void run() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> type = Class.forName(i.getComponent().getClassName());
			if (type == AudioService.class)
				player.onStartCommand(i, 0, 1);
			else if (type == AudioCacheService.class) {
				if (i.getAction() != null) // else it is the bind intent
					cache.onStartCommand(i, 0, 1);
			} else {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), i).create().get(), i);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		run();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		run();
	}

	/** Long-press on a row, then the context menu item with this title. */
	private void contextMenu(int position, int title) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(screen.getString(title)))
				screen.onContextItemSelected(menu.getItem(i));
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < screen.getListAdapter().getCount(); i++)
			titles.add(((AudioItem) screen.getListAdapter().getItem(i)).getTitle());
		return titles;
	}

	private List<String> broadcasts(String prefix) {
		List<String> sent = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getAction().startsWith(prefix))
				sent.add(i.getAction().substring(prefix.length()));
		return sent;
	}

	/** A playlist file as the screen saves it, holding these tracks with the current one. */
	private void savePlaylist(int current, AudioItem... tracks) throws IOException {
		Playlist list = new Playlist(FOLDER, new ArrayList<AudioItem>(Arrays.asList(tracks)));
		list.setCurrentIndex(current);
		new PlaylistFile(list).save(app, "Audio66956_playlist.json");
	}

	/** Serves a remote track and a stream server's status page on 127.0.0.1. */
	private String serve() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestURI().getPath().equals("/7.html")
					? "<html><body>12,1,40,100,9,128,Song</body></html>" : "ID3 audio").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void opensWithTheAlbumExpandedAndSavedThenLoadedFromItsFilePlayingTheFirstTrack() throws Exception {
		open();
		assertEquals(Arrays.asList("Handel tone 1 (A4)", "Handel tone 2 (C5)", "Handel tone 3 (E5)"), titles());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
				broadcasts("quadafen.music.classic.Audio66956.PlaylistManager.broadcast."));
		shadowOf(app).clearBroadcastIntents();
		restart();
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"),
				broadcasts("quadafen.music.classic.Audio66956.PlaylistManager.broadcast."));
		assertEquals(3, titles().size());
		assertTrue(player.isPlaying());
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		assertEquals("Handel tone 1 (A4)", text(R.id.track_title));
	}

	@Test
	public void tappingATrackPlaysItAndTheButtonsAndTheSeekBarControlIt() throws Exception {
		open();
		shadowOf(screen.getListView()).performItemClick(1);
		run();
		assertEquals("track2.mp3", player.getCurrentItem().getUri());
		assertTrue(player.isPlaying());
		assertEquals("Handel tone 2 (C5)", text(R.id.track_title));
		assertEquals("3:20", text(R.id.time_total));
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(200000, bar.getMax());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
		run();
		assertEquals(65000, player.getPosition());
		assertEquals(65000, bar.getProgress());
		assertEquals("1:05", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// The current time blinks while paused and stays on while playing.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.next);
		assertEquals("Handel tone 3 (E5)", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuChangeTheOrderAndIndicatorsAndSurviveARestart() throws Exception {
		open();
		assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(PlayOrder.SHUFFLE, player.getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, player.getRepeatMode());
		restart();
		assertEquals(PlayOrder.SHUFFLE, player.getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, icon(R.id.indicator_repeat));
		menu(R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
		menu(R.id.repeat_mode_off);
		menu(R.id.shuffle_mode_off);
		assertEquals(RepeatMode.OFF, player.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_off, icon(R.id.indicator_repeat));
		assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
	}

	@Test
	public void trackInfoShowsTheTagsAndDescription() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Handel");
		ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(asset(1), MediaMetadataRetriever.METADATA_KEY_YEAR, "1749");
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		run();
		assertEquals("Handel tone 1 (A4)", dialogText(R.id.title_text));
		assertEquals("Handel", dialogText(R.id.artist_text));
		assertEquals("Tones", dialogText(R.id.album_text));
		assertEquals("1749", dialogText(R.id.year_text));
		assertEquals("One-second test tone, 440 Hz", dialogText(R.id.description_text));
		assertTrue(screen.showingTrackInfo);
	}

	@Test
	public void ringtoneNotificationAndAlarmStartTheRingtoneServiceWithTheTrack() throws Exception {
		open();
		int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < 3; i++) {
			contextMenu(2, titles[i]);
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
			assertEquals("track3.mp3", ((AudioItem) started.getParcelableExtra("quadafen.music.classic.SetRingtoneService.AUDIO_ITEM")).getUri());
			assertEquals(FOLDER, started.getStringExtra("quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER"));
			assertEquals(types[i], started.getIntExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE", -1));
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aLiveStreamIsRefusedAsRingtoneAndItsInfoIsItsServerStatus() throws Exception {
		String stream = serve() + ";stream.mp3";
		savePlaylist(-1, new AudioItem(stream, "Radio", "Live", TrackType.STREAM));
		open();
		contextMenu(0, R.string.audio_context_menu_notification_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		contextMenu(0, R.string.audio_context_menu_track_info);
		run();
		assertEquals("Radio\n\nSong", dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void shareSendsTheTrackAsPlainText() throws Exception {
		open();
		contextMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(screen.getString(R.string.listening_to, "Handel tone 2 (C5)"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThePlaylistAgainFromTheAlbum() throws Exception {
		savePlaylist(-1, new AudioItem("track1.mp3", "Only one", "", TrackType.ASSET));
		open();
		assertEquals(Arrays.asList("Only one"), titles());
		menu(R.id.refresh);
		assertEquals(Arrays.asList("Handel tone 1 (A4)", "Handel tone 2 (C5)", "Handel tone 3 (E5)"), titles());
	}

	@Test
	public void goToCurrentTrackScrollsTheListToIt() throws Exception {
		AudioItem[] tracks = new AudioItem[40];
		for (int i = 0; i < tracks.length; i++)
			tracks[i] = new AudioItem("track1.mp3", "Track " + i, "", TrackType.ASSET);
		savePlaylist(30, tracks);
		open();
		// The first track started when the screen opened; the list is scrolled away from it.
		screen.getListView().setSelection(30);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(30, screen.getListView().getFirstVisiblePosition());
		menu(R.id.goto_current_track);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, screen.getListView().getFirstVisiblePosition());
	}

	@Test
	public void aRemoteTrackQueuedInTheCacheIsDownloadedOnceOnlineAndItsCacheStateFollowsPlayback() throws Exception {
		String url = serve() + "song.mp3";
		savePlaylist(-1, new AudioItem(url, "Remote", "", TrackType.URL));
		// The cache file still holds the track as queued for download.
		CacheItem queued = new CacheItem();
		queued.state = CacheState.QUEUED;
		HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
		items.put(url, queued);
		ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("Audio66956_cache.dat", Context.MODE_PRIVATE));
		out.writeObject(items);
		out.close();
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		// The cache file is read once the cache is bound, after the playlist came: the next start sees the entry.
		open();
		restart();
		assertEquals(Arrays.asList("Remote"), titles());
		assertEquals(CacheState.QUEUED, cache.getStatus(url));
		assertFalse(cache.isCached(url));

		shadowOf(network).setActiveNetworkInfo(online);
		restart();
		assertTrue(cache.isCached(url));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFinalPath(url)), new MediaInfo(200000, 0));
		shadowOf(screen.getListView()).performItemClick(0);
		run();
		assertTrue(player.isPlaying());
		assertEquals(CacheState.PLAYING, cache.getStatus(url));
		click(R.id.pause);
		assertEquals(CacheState.PAUSED, cache.getStatus(url));
	}
}
