package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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
import android.view.MenuItem;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

/** The jobs of the Beethoven album screen, reached as a user does: the home screen, then a tap on the album. */
@RunWith(RobolectricTestRunner.class)
public class Audio66847Test {
	private static final String FOLDER = "Audio66847/playlist_483263_499528_66847";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio66847> controller;
	private Audio66847 screen;

	/** The two bundled tracks last 100 s; the services the screen binds are these two. */
	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (int i = 1; i <= 2; i++) {
			ShadowMediaPlayer.addMediaInfo(source(i), new ShadowMediaPlayer.MediaInfo(100000, 0));
		}
		player = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bind(new Intent("quadafen.music.classic.audio.action.START", null, app, AudioService.class), player);
		bind(new Intent(app, AudioCacheService.class), cache);
	}

	private void bind(Intent intent, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	private DataSource source(int track) throws Exception {
		AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/track" + track + ".mp3");
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		return source;
	}

	/** Taps this album on the home screen, opens the screen it starts and runs what that starts. */
	private List<Intent> open() throws Exception {
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		List<String> albums = Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes));
		((ViewGroup) dashboard.findViewById(R.id.dashboard_layout)).getChildAt(albums.indexOf(Audio66847.class.getName())).performClick();
		controller = Robolectric.buildActivity(Audio66847.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		screen = controller.get();
		return run();
	}

	private void close() throws Exception {
		controller.pause().stop().destroy();
		run();
	}

	/** Runs the services the screen started, in order, delivering their broadcasts; returns their intents. */
	private List<Intent> run() throws Exception {
		List<Intent> started = new ArrayList<Intent>();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// The screen's binds are recorded too: the START intent and the cache's plain one.
			if (intent.getAction() == null ? type == AudioCacheService.class : intent.getAction().endsWith(".START")) {
				continue;
			}
			started.add(intent);
			if (type == AudioService.class) {
				player.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class) {
				cache.onStartCommand(intent, 0, 1);
			} else {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
			}
		}
		return started;
	}

	/** The last part of each action; the class for intents without one. */
	private static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : intents) {
			actions.add(intent.getAction() != null ? intent.getAction().replaceAll(".*\\.", "") : intent.getComponent().getShortClassName());
		}
		return actions;
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		run();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		run();
	}

	private void tap(int row) throws Exception {
		shadowOf(screen.getListView()).performItemClick(row);
		run();
	}

	/** Long-presses a row and picks the context menu entry with that title. */
	private List<Intent> contextMenu(int row, int title) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		ListView list = screen.getListView();
		screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(row), row, row));
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(screen.getString(title))) {
				screen.onContextItemSelected(item);
				return run();
			}
		}
		throw new AssertionError("no entry " + screen.getString(title));
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String title(int row) {
		return ((AudioItem) screen.getListAdapter().getItem(row)).getTitle();
	}

	private int indicator(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Writes the screen's playlist file as the playlist manager saves it. */
	private void savedPlaylist(AudioItem... tracks) throws Exception {
		new PlaylistFile(new Playlist(FOLDER, new ArrayList<AudioItem>(Arrays.asList(tracks)))).save(app, "Audio66847_playlist.json");
	}

	@Test
	public void opensWithTheAlbumExpandedSavedAndLoadedOnTheNextStartPlayingTheFirstTrack() throws Exception {
		assertEquals(Arrays.asList("LOAD", ".AudioCacheLoader", "EXPAND", "PLAY"), actions(open()));
		assertEquals(2, screen.getListAdapter().getCount());
		assertEquals("Beethoven tone 2 (C5)", title(1));
		assertTrue(player.isPlaying());
		assertEquals("Beethoven tone 1 (A4)", text(R.id.track_title));
		close();

		List<String> next = actions(open());
		assertTrue(next.contains("LOAD"));
		assertFalse(next.contains("EXPAND"));
		assertEquals(2, screen.getListAdapter().getCount());
	}

	@Test
	public void tappingATrackPlaysItWithTitleTimesAndSeekBar() throws Exception {
		open();
		tap(1);
		assertEquals("track2.mp3", player.getCurrentItem().getUri());
		assertEquals("Beethoven tone 2 (C5)", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("1:40", text(R.id.time_total));
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(100000, bar.getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void buttonsPauseBlinkTheTimePlayAndMoveAndTheMenuStops() throws Exception {
		open();
		tap(0);
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown != time.getVisibility());
		click(R.id.play);
		assertTrue(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		assertEquals("Beethoven tone 2 (C5)", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Beethoven tone 1 (A4)", text(R.id.track_title));
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		open();
		tap(0);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
		run();
		assertEquals(61000, player.getPosition());
		assertEquals("1:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuSetOrderAndIndicatorsAndSurviveARestart() throws Exception {
		open();
		tap(0);
		menu(R.id.shuffle_mode_on);
		assertEquals(PlayOrder.SHUFFLE, player.getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		int[] items = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
		int[] icons = {R.drawable.ic_indicator_repeat_off, R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all};
		for (int i = 0; i < items.length; i++) {
			menu(items[i]);
			assertEquals(RepeatMode.values()[i], player.getRepeatMode());
			assertEquals(icons[i], indicator(R.id.indicator_repeat));
		}
		close();

		open();
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		assertEquals(PlayOrder.SHUFFLE, player.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, player.getRepeatMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(PlayOrder.SEQUENTIAL, player.getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
	}

	@Test
	public void trackInfoShowsTitleAlbumArtistYearAndDescription() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(source(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ludwig van Beethoven");
		ShadowMediaMetadataRetriever.addMetadata(source(1), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source(1), MediaMetadataRetriever.METADATA_KEY_YEAR, "1808");
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		String[] shown = new String[5];
		int[] fields = {R.id.title_text, R.id.album_text, R.id.artist_text, R.id.year_text, R.id.description_text};
		for (int i = 0; i < fields.length; i++) {
			shown[i] = ((TextView) info.findViewById(fields[i])).getText().toString();
		}
		assertEquals(Arrays.asList("Beethoven tone 1 (A4)", "Tones", "Ludwig van Beethoven", "1808", "One-second test tone, 440 Hz"),
				Arrays.asList(shown));
	}

	@Test
	public void ringtoneNotificationAndAlarmSoundStartTheRingtoneService() throws Exception {
		open();
		int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < entries.length; i++) {
			Intent intent = contextMenu(1, entries[i]).get(0);
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertEquals("track2.mp3", ((AudioItem) intent.getParcelableExtra("quadafen.music.classic.SetRingtoneService.AUDIO_ITEM")).getUri());
			assertEquals(FOLDER, intent.getStringExtra("quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER"));
			assertEquals(types[i], intent.getIntExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE", -1));
		}
	}

	@Test
	public void shareSendsTheTrackAsPlainText() throws Exception {
		open();
		contextMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Listening to Beethoven tone 2 (C5)", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aLiveStreamOrMissingStorageGivesAToastInsteadOfASound() throws Exception {
		savedPlaylist(new AudioItem("http://127.0.0.1:1/;stream.mp3", "Radio", "", TrackType.STREAM),
				new AudioItem("track1.mp3", "Tone", "", TrackType.ASSET));
		open();
		assertTrue(contextMenu(0, R.string.audio_context_menu_ringtone).isEmpty());
		assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(contextMenu(1, R.string.audio_context_menu_alarm_sound).isEmpty());
		assertEquals("Cannot set alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsTheAlbumAgain() throws Exception {
		savedPlaylist(new AudioItem("track1.mp3", "Tone", "", TrackType.ASSET));
		open();
		assertEquals(1, screen.getListAdapter().getCount());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertEquals(Arrays.asList("EXPAND"), actions(run()));
		assertEquals(2, screen.getListAdapter().getCount());
	}

	@Test
	public void goToCurrentTrackScrollsToIt() throws Exception {
		open();
		tap(1);
		screen.getListView().setSelection(0);
		menu(R.id.goto_current_track);
		assertEquals(1, screen.getListView().getSelectedItemPosition());
	}

	/** A track queued in the screen's cache file stays queued while offline and is downloaded once online. */
	@Test
	public void aRemoteTrackInThePlaylistFileIsDownloadedWhenOnline() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[] {1, 2, 3});
			exchange.close();
		});
		server.start();
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		savedPlaylist(new AudioItem(uri, "Remote", "", TrackType.URL));
		cache.setStatus(uri, CacheState.QUEUED);
		cache.onStartCommand(new Intent("quadafen.music.classic.AudioCache.action.SAVE_CACHE")
				.putExtra("quadafen.music.classic.extra.FILENAME", "Audio66847_cache.dat"), 0, 1);
		run();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		open();
		assertEquals("Remote", title(0));
		assertEquals(CacheState.QUEUED, cache.getStatus(uri));
		close();

		shadowOf(connectivity).setActiveNetworkInfo(online);
		assertTrue(actions(open()).contains(".FileDownloader"));
		server.stop(0);
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
		assertTrue(new File(cache.getFinalPath(uri)).exists());
	}
}
