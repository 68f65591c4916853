package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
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

/** The Chopin album screen, opened from the home screen as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio66929Test {
	private static final String FOLDER = "Audio66929/playlist_483263_499528_66929";
	private static final String MANAGER = "quadafen.music.classic.Audio66929.PlaylistManager.action.";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio66929> controller;
	private Audio66929 screen;

	/** The screen's binds reach these two services; every track lasts 100 s. */
	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		player = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), cache.onBind(null));
	}

	/** Taps the album on the home screen, opens the screen it starts and runs what that starts. */
	private List<Intent> open() throws Exception {
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		((ViewGroup) dashboard.findViewById(R.id.dashboard_layout)).getChildAt(4).performClick();
		controller = Robolectric.buildActivity(Audio66929.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		screen = controller.get();
		return run();
	}

	/** Leaves the screen and opens it again from the home screen. */
	private List<Intent> reopen() throws Exception {
		controller.pause().stop().destroy();
		return open();
	}

	/** Hands the started intents to the player, the cache and the intent services (not the ringtone one), delivering broadcasts. */
	private List<Intent> run() throws Exception {
		List<Intent> started = new ArrayList<Intent>();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			started.add(intent);
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (service == AudioService.class)
				player.onStartCommand(intent, 0, 1);
			else if (service == AudioCacheService.class && intent.getAction() != null)
				cache.onStartCommand(intent, 0, 1);
			else if (IntentService.class.isAssignableFrom(service) && service != SetRingtoneService.class) {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), intent).create().get(), intent);
			}
		}
		return started;
	}

	private static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : intents)
			actions.add(intent.getAction());
		return actions;
	}

	/** The playlist file a screen loads on its next start. */
	private void savePlaylist(AudioItem... tracks) throws Exception {
		new PlaylistFile(new Playlist(FOLDER, new ArrayList<AudioItem>(Arrays.asList(tracks)))).save(app, "Audio66929_playlist.json");
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int indicator(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Long-presses a row and picks the context menu item with that title. */
	private void contextMenu(int position, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		ListView list = screen.getListView();
		screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(screen.getString(title)))
				screen.onContextItemSelected(item);
		}
	}

	@Test
	public void opensWithTheExpandedAlbumPlayingItsFirstTrackThenLoadsTheSavedCopy() throws Exception {
		List<String> first = actions(open());
		assertTrue(first.containsAll(Arrays.asList(MANAGER + "LOAD", MANAGER + "EXPAND")));
		assertTrue(app.getFileStreamPath("Audio66929_playlist.json").exists());
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("Chopin tone 3 (E5)", ((AudioItem) screen.getListAdapter().getItem(2)).getTitle());
		assertTrue(player.isPlaying());
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		assertEquals("Chopin tone 1 (A4)", text(R.id.track_title));

		List<String> next = actions(reopen());
		assertTrue(next.contains(MANAGER + "LOAD"));
		assertFalse(next.contains(MANAGER + "EXPAND"));
		assertEquals(3, screen.getListAdapter().getCount());
		assertTrue(screen.playlist.isSamePlaylist(player.getPlaylist()));
	}

	@Test
	public void tappingATrackPlaysItWithItsTitleTimesAndSeekBar() throws Exception {
		open();
		shadowOf(screen.getListView()).performItemClick(1);
		run();
		assertEquals("track2.mp3", player.getCurrentItem().getUri());
		assertEquals("Chopin tone 2 (C5)", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("1:40", text(R.id.time_total));
		assertEquals(100000, screen.seekBar.getMax());
		assertTrue(screen.seekBar.isEnabled());
	}

	@Test
	public void playPauseNextPreviousAndStopDriveThePlayer() throws Exception {
		open();
		View play = screen.findViewById(R.id.play);
		View pause = screen.findViewById(R.id.pause);
		pause.performClick();
		run();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		run();
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, pause.getVisibility());
		screen.findViewById(R.id.next).performClick();
		run();
		assertEquals("track2.mp3", player.getCurrentItem().getUri());
		screen.findViewById(R.id.prev).performClick();
		run();
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		shadowOf(screen).clickMenuItem(R.id.stop);
		run();
		assertTrue(player.isStopped());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		open();
		SeekBar seekBar = screen.seekBar;
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		run();
		assertEquals(61000, player.getPosition());
		assertEquals("1:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatModesShowAndSurviveARestart() throws Exception {
		open();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(PlayOrder.SHUFFLE, player.getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

		reopen();
		assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(PlayOrder.SEQUENTIAL, screen.playlist.getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
	}

	@Test
	public void trackInfoShowsTheTagsAndDescription() throws Exception {
		AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/track1.mp3");
		DataSource track = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chopin");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1830");
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Chopin tone 1 (A4)", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Chopin", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals("1830", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		assertEquals("One-second test tone, 440 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void aTrackBecomesRingtoneNotificationOrAlarmSound() throws Exception {
		open();
		contextMenu(1, R.string.audio_context_menu_ringtone);
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		List<Integer> types = new ArrayList<Integer>();
		for (Intent intent : run()) {
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				AudioItem item = intent.getParcelableExtra("quadafen.music.classic.SetRingtoneService.AUDIO_ITEM");
				assertEquals("track2.mp3", item.getUri());
				assertEquals(FOLDER, intent.getStringExtra("quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER"));
				types.add(intent.getIntExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE", -1));
			}
		}
		assertEquals(Arrays.asList(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM), types);
	}

	@Test
	public void shareSendsTheTrackAsPlainText() throws Exception {
		open();
		contextMenu(2, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Listening to Chopin tone 3 (E5)", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aLiveStreamOrMissingStorageCannotBeASound() throws Exception {
		savePlaylist(new AudioItem("track1.mp3", "Tone", "", TrackType.ASSET), new AudioItem("stream", "Radio", "", TrackType.STREAM));
		open();
		contextMenu(1, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals("Cannot set alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
		for (Intent intent : run())
			assertFalse(intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
	}

	@Test
	public void refreshExpandsTheAlbumAgain() throws Exception {
		open();
		Playlist before = screen.playlist;
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(actions(run()).contains(MANAGER + "EXPAND"));
		assertNotSame(before, screen.playlist);
		assertEquals(3, screen.getListAdapter().getCount());
	}

	@Test
	public void goToCurrentTrackScrollsToIt() throws Exception {
		AudioItem[] tracks = new AudioItem[40];
		for (int i = 0; i < tracks.length; i++)
			tracks[i] = new AudioItem("track1.mp3", "Tone " + i, "", TrackType.ASSET);
		savePlaylist(tracks);
		open();
		screen.getListView().performItemClick(null, 20, 20);
		run();
		assertEquals(0, screen.getListView().getFirstVisiblePosition());
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(20, screen.getListView().getFirstVisiblePosition());
	}

	@Test
	public void aQueuedRemoteTrackIsDownloadedIntoTheCache() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write(new byte[] {'I', 'D', '3', 4});
			exchange.close();
		});
		server.start();
		try {
			String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3";
			savePlaylist(new AudioItem(uri, "Remote", "", TrackType.URL));
			// The cache service still holds the album's cache from an earlier visit, with this download queued.
			cache.setStatus(uri, CacheState.QUEUED);
			cache.onStartCommand(new Intent("quadafen.music.classic.AudioCache.action.SAVE_CACHE")
					.putExtra("quadafen.music.classic.extra.FILENAME", "Audio66929_cache.dat"), 0, 1);
			cache.loadCache("Audio66929_cache.dat");
			run();
			open();
			assertEquals(uri, player.getCurrentItem().getUri());
			assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
			assertTrue(Audio66929.isCached(screen, uri));
			assertTrue(new File(cache.getFinalPath(uri)).exists());
		} finally {
			server.stop(0);
		}
	}
}
