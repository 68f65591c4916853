package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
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
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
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

/** The album screen Audio66934 as the app starts it: the home screen, then a tap on the album. */
@RunWith(RobolectricTestRunner.class)
public class Audio66934Test {
	private static final String FOLDER = "Audio66934/playlist_483263_499528_66934";
	private static final String FILE = "Audio66934_playlist.json";
	private static final String TRACK1 = "Tchaikovsky tone 1 (A4)";
	private static final String TRACK2 = "Tchaikovsky tone 2 (C5)";
	private static final byte[] AUDIO = {'I', 'D', '3', 1, 2, 3};

	private final Application app = RuntimeEnvironment.getApplication();
	/** What the services were asked to do: the last part of each action, or the class of an action-less intent. */
	private final List<String> handled = new ArrayList<String>();
	private final List<Intent> ringtones = new ArrayList<Intent>();
	private HttpServer server;
	private String base;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio66934> controller;
	private Audio66934 screen;

	@Before
	public void setUp() throws Exception {
		// The album's bundled tracks last two seconds and carry tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String track : new String[] {"track1.mp3", "track2.mp3"}) {
			AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + track);
			DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(2000, 0));
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1893");
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The services the screen binds.
		player = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("quadafen.music.classic.audio.action.START").setClass(app, AudioService.class),
				new ComponentName(app, AudioService.class), player.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Taps the album on the home screen and runs what its screen starts. */
	private void open() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		Dashboard_000 home = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		List<String> albums = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes));
		((ViewGroup) home.findViewById(R.id.dashboard_layout)).getChildAt(albums.indexOf(Audio66934.class.getName())).performClick();
		controller = Robolectric.buildActivity(Audio66934.class, shadowOf(home).getNextStartedActivity()).setup();
		screen = controller.get();
		run();
	}

	/** Hands each started intent to its service, as the system would, and delivers the broadcasts, until all rest. */
	private void run() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			String action = intent.getAction();
			handled.add(action != null ? action.replaceAll(".*\\.", "") : service.getSimpleName());
			if (service == AudioService.class) {
				player.onStartCommand(intent, 0, 1);
			} else if (service == AudioCacheService.class) {
				if (action != null) {
					cache.onStartCommand(intent, 0, 1);
				}
			} else if (service == SetRingtoneService.class) {
				ringtones.add(intent);
			} else {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), intent).create().get(), intent);
			}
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

	/** Long-presses a row and picks the context menu item with that title. */
	private void contextMenu(int position, int title) throws Exception {
		ContextMenu menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(screen.getString(title))) {
				screen.onContextItemSelected(menu.getItem(i));
			}
		}
		run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private List<String> rows() {
		ListView list = screen.getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(text(list.getAdapter().getView(i, null, list), android.R.id.text1));
		}
		return titles;
	}

	private int indicator(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A playlist file of the album, as a playlist manager saves it. */
	private void save(int current, AudioItem... tracks) throws Exception {
		Playlist playlist = new Playlist(FOLDER, new ArrayList<AudioItem>(Arrays.asList(tracks)));
		playlist.setCurrentIndex(current);
		new PlaylistFile(playlist).save(app, FILE);
	}

	@Test
	public void opensWithTheAlbumExpandedAndSavedThenLoadsItsFileAndPlayStartsTheFirstTrack() throws Exception {
		open();
		assertEquals(Arrays.asList(TRACK1, TRACK2), rows());
		assertTrue(handled.containsAll(Arrays.asList("LOAD", "EXPAND")));
		assertTrue(app.getFileStreamPath(FILE).exists());

		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(TRACK1, text(R.id.track_title));

		handled.clear();
		open();
		assertEquals(Arrays.asList(TRACK1, TRACK2), rows());
		assertTrue(handled.contains("LOAD"));
		assertFalse(handled.contains("EXPAND"));
	}

	@Test
	public void tappingATrackPlaysItWithTitleTimesAndSeekBar() throws Exception {
		open();
		ListView list = screen.getListView();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		run();
		assertTrue(player.isPlaying());
		assertEquals(TRACK2, player.getCurrentItem().getTitle());
		assertEquals(TRACK2, text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:02", text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(2000, seekBar.getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPauseStopNextAndPreviousButtonsDriveThePlayer() throws Exception {
		open();
		click(R.id.play);
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.next);
		assertEquals(TRACK2, text(R.id.track_title));
		click(R.id.prev);
		assertEquals(TRACK1, player.getCurrentItem().getTitle());
		assertTrue(player.isPlaying());
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		open();
		click(R.id.play);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		run();
		assertEquals(1500, player.getPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuChangeOrderAndIndicatorsAndSurviveARestart() throws Exception {
		open();
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
		menu(R.id.repeat_mode_all);
		assertEquals(PlayOrder.SHUFFLE, player.getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));

		open();
		assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_off);
		assertEquals(PlayOrder.SEQUENTIAL, player.getPlayOrder());
		assertEquals(RepeatMode.OFF, player.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
	}

	@Test
	public void trackInfoShowsTitleAlbumArtistYearAndDescription() throws Exception {
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(TRACK1, text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Album", text(dialog.getWindow().getDecorView(), R.id.album_text));
		assertEquals("Artist", text(dialog.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("1893", text(dialog.getWindow().getDecorView(), R.id.year_text));
		assertEquals("One-second test tone, 440 Hz", text(dialog.getWindow().getDecorView(), R.id.description_text));
	}

	@Test
	public void aTrackBecomesRingtoneNotificationOrAlarmSoundAndIsSharedAsText() throws Exception {
		open();
		contextMenu(1, R.string.audio_context_menu_ringtone);
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		assertEquals(3, ringtones.size());
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < 3; i++) {
			Intent intent = ringtones.get(i);
			assertEquals("track2.mp3", ((AudioItem) intent.getParcelableExtra("quadafen.music.classic.SetRingtoneService.AUDIO_ITEM")).getUri());
			assertEquals(FOLDER, intent.getStringExtra("quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER"));
			assertEquals(types[i], intent.getIntExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE", -1));
		}

		contextMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(screen.getString(R.string.listening_to, TRACK2), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aLiveStreamOrMissingStorageGivesAnErrorToast() throws Exception {
		save(-1, new AudioItem(base + "live", "Live", "", TrackType.STREAM));
		open();
		contextMenu(0, R.string.audio_context_menu_notification_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertTrue(ringtones.isEmpty());
	}

	@Test
	public void refreshExpandsTheAlbumAgain() throws Exception {
		save(-1, new AudioItem("track1.mp3", "Old", "", TrackType.ASSET));
		open();
		assertEquals(Arrays.asList("Old"), rows());
		menu(R.id.refresh);
		assertTrue(handled.contains("EXPAND"));
		assertEquals(Arrays.asList(TRACK1, TRACK2), rows());
	}

	@Test
	public void goToCurrentTrackScrollsToIt() throws Exception {
		AudioItem[] tracks = new AudioItem[40];
		for (int i = 0; i < tracks.length; i++) {
			tracks[i] = new AudioItem("track1.mp3", "Track " + i, "", TrackType.ASSET);
		}
		save(35, tracks);
		open();
		// The first track started when the screen opened; the list is scrolled away from it.
		ListView list = screen.getListView();
		list.setSelection(35);
		shadowOf(Looper.getMainLooper()).idle();
		list.layout(0, 0, list.getWidth(), list.getHeight());
		assertTrue(list.getFirstVisiblePosition() > 0);
		menu(R.id.goto_current_track);
		list.layout(0, 0, list.getWidth(), list.getHeight());
		assertEquals(0, list.getFirstVisiblePosition());
	}

	@Test
	public void aRemoteTrackOfAPlaylistFileIsDownloadedWhenCachingIsAllowed() throws Exception {
		String uri = base + "track.mp3";
		save(-1, new AudioItem(uri, "Remote", "", TrackType.URL));
		// The cache service runs with its saved cache, which holds the track queued for download.
		cache.loadCache("Audio66934_cache.dat");
		run();
		cache.setStatus(uri, CacheState.QUEUED);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		open();
		assertEquals(Arrays.asList("Remote"), rows());
		assertEquals(CacheState.QUEUED, cache.getStatus(uri));
		assertFalse(handled.contains("FileDownloader"));

		shadowOf(connectivity).setActiveNetworkInfo(online);
		open();
		assertTrue(handled.contains("FileDownloader"));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
		assertTrue(new File(cache.getFinalPath(uri)).exists());
		assertTrue(screen.isTrackCached(uri));
	}
}
