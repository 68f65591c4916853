package quadafen.music.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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
import java.nio.file.Files;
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

/** The Vivaldi album screen, opened from the home screen as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio66890Test {
	private static final String FOLDER = "Audio66890/playlist_483263_499528_66890";
	private static final String MANAGER = "quadafen.music.classic.Audio66890.PlaylistManager.action.";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio66890> controller;
	private Audio66890 screen;

	/** The screen's binds reach these two services; every track lasts 5 s. */
	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		player = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), cache.onBind(null));
	}

	/** Taps the album on the home screen, opens the screen it starts and runs what that starts. */
	private List<String> open() throws Exception {
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		((ViewGroup) dashboard.findViewById(R.id.dashboard_layout)).getChildAt(3).performClick();
		controller = Robolectric.buildActivity(Audio66890.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		screen = controller.get();
		return run();
	}

	/** Leaves the screen and opens it again from the home screen. */
	private List<String> reopen() throws Exception {
		controller.pause().stop().destroy();
		return open();
	}

	/** Hands the started intents to the player, the cache and the intent services (not the ringtone one; a bind intent has no action); returns their actions. */
	private List<String> run() throws Exception {
		List<String> started = new ArrayList<String>();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			started.add(intent.getAction() != null ? intent.getAction() : service.getSimpleName());
			if (service == AudioService.class)
				player.onStartCommand(intent, 0, 1);
			else if (service == AudioCacheService.class) {
				if (intent.getAction() != null)
					cache.onStartCommand(intent, 0, 1);
			} else if (service != SetRingtoneService.class) {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), intent).create().get(), intent);
			}
		}
		return started;
	}

	/** The playlist file the screen loads on its next start. */
	private void savePlaylist(AudioItem... tracks) throws Exception {
		new PlaylistFile(new Playlist(FOLDER, new ArrayList<AudioItem>(Arrays.asList(tracks)))).save(app, "Audio66890_playlist.json");
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int indicator(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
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
		List<String> first = open();
		assertTrue(first.containsAll(Arrays.asList(MANAGER + "LOAD", MANAGER + "EXPAND")));
		assertTrue(app.getFileStreamPath("Audio66890_playlist.json").exists());
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("Vivaldi tone 3 (E5)", ((AudioItem) screen.getListAdapter().getItem(2)).getTitle());
		assertTrue(player.isPlaying());
		assertEquals("Vivaldi tone 1 (A4)", text(R.id.track_title));

		List<String> next = reopen();
		assertTrue(next.contains(MANAGER + "LOAD"));
		assertFalse(next.contains(MANAGER + "EXPAND"));
		assertEquals(3, screen.getListAdapter().getCount());
		assertTrue(screen.playlist.isEqualTo(player.getPlaylist()));
	}

	@Test
	public void tappingATrackPlaysItWithTitleTimesAndSeekBar() throws Exception {
		open();
		shadowOf(screen.getListView()).performItemClick(2);
		run();
		assertEquals("track3.mp3", player.getCurrentItem().getUri());
		assertEquals("Vivaldi tone 3 (E5)", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("0:02", text(R.id.time_current));
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(5000, bar.getMax());
		assertEquals(2000, bar.getProgress(), 100);
	}

	@Test
	public void playerButtonsPausePlayStepAndStop() throws Exception {
		open();
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertEquals("Vivaldi tone 2 (C5)", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		open();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3000, player.getPosition());
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void shuffleFromTheMenuChangesTheOrderAndSurvivesARestart() throws Exception {
		open();
		menu(R.id.shuffle_mode_on);
		assertEquals(PlayOrder.SHUFFLE, player.getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		int[] order = screen.playlist.shuffled.clone();
		click(R.id.next);
		assertEquals(order[1], screen.playlist.getCurrentIndex());

		reopen();
		assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
		assertArrayEquals(order, screen.playlist.shuffled);
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		menu(R.id.shuffle_mode_off);
		assertEquals(PlayOrder.SEQUENTIAL, player.getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
	}

	@Test
	public void repeatFromTheMenuChangesWhatFollowsAndSurvivesARestart() throws Exception {
		open();
		menu(R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		shadowOf(screen.getListView()).performItemClick(2);
		run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals("track1.mp3", player.getCurrentItem().getUri());

		reopen();
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		menu(R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		menu(R.id.repeat_mode_off);
		assertEquals(RepeatMode.OFF, player.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
	}

	@Test
	public void trackInfoShowsTheTagsAndDescription() throws Exception {
		open();
		AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/track1.mp3");
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Vivaldi");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1725");
		contextMenu(0, R.string.audio_context_menu_track_info);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Vivaldi tone 1 (A4)", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Vivaldi", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals("1725", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		assertEquals("One-second test tone, 440 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		assertTrue(screen.showingTrackInfo);
	}

	@Test
	public void ringtoneNotificationAndAlarmStartTheRingtoneService() throws Exception {
		open();
		int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < 3; i++) {
			contextMenu(1, titles[i]);
			Intent intent = shadowOf(app).getNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			AudioItem item = intent.getParcelableExtra("quadafen.music.classic.SetRingtoneService.AUDIO_ITEM");
			assertEquals("track2.mp3", item.getUri());
			assertEquals(FOLDER, intent.getStringExtra("quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER"));
			assertEquals(types[i], intent.getIntExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE", -1));
		}
	}

	@Test
	public void ringtoneChecksGiveErrorToasts() throws Exception {
		savePlaylist(new AudioItem("http://radio.invalid/;stream.mp3", "Radio", "", TrackType.STREAM));
		open();
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(0, R.string.audio_context_menu_ringtone);
		assertEquals("Cannot set ringtone: no external storage.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void shareSendsTheTrackAsPlainText() throws Exception {
		open();
		contextMenu(2, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Listening to Vivaldi tone 3 (E5)", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheAlbumAgain() throws Exception {
		savePlaylist(new AudioItem("track2.mp3", "Old", "", TrackType.ASSET));
		open();
		assertEquals(1, screen.getListAdapter().getCount());
		Playlist old = screen.playlist;
		menu(R.id.refresh);
		assertNotSame(old, screen.playlist);
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("track1.mp3", ((AudioItem) screen.getListAdapter().getItem(0)).getUri());
	}

	@Test
	public void gotoCurrentTrackScrollsToIt() throws Exception {
		AudioItem[] tracks = new AudioItem[40];
		for (int i = 0; i < tracks.length; i++)
			tracks[i] = new AudioItem("track1.mp3", "Tone " + i, "", TrackType.ASSET);
		savePlaylist(tracks);
		open();
		ListView list = screen.getListView();
		shadowOf(list).performItemClick(30);
		run();
		assertTrue(list.getLastVisiblePosition() < 30);
		menu(R.id.goto_current_track);
		assertEquals(30, list.getFirstVisiblePosition());
	}

	@Test
	public void aQueuedRemoteTrackShowsItsCacheStateAndIsDownloadedOnceOnline() throws Exception {
		byte[] song = {'I', 'D', '3', 1, 2, 3};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> {
			exchange.sendResponseHeaders(200, song.length);
			exchange.getResponseBody().write(song);
			exchange.close();
		});
		server.start();
		try {
			String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
			savePlaylist(new AudioItem(uri, "Remote", "", TrackType.URL));
			// The screen's cache file from an earlier session that ended before the queued download ran.
			cache.setStatus(uri, CacheState.QUEUED);
			cache.onStartCommand(new Intent("quadafen.music.classic.AudioCache.action.SAVE_CACHE")
					.putExtra("quadafen.music.classic.extra.FILENAME", "Audio66890_cache.dat"), 0, 1);
			run();
			ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo online = connectivity.getActiveNetworkInfo();
			shadowOf(connectivity).setActiveNetworkInfo(null);
			assertFalse(open().contains("FileDownloader"));
			assertEquals("Remote", ((AudioItem) screen.getListAdapter().getItem(0)).getTitle());
			assertTrue(player.isStreaming());
			assertEquals(CacheState.QUEUED, cache.getStatus(uri));

			shadowOf(connectivity).setActiveNetworkInfo(online);
			shadowOf(app).clearBroadcastIntents();
			assertTrue(reopen().contains("FileDownloader"));
			List<String> states = new ArrayList<String>();
			for (Intent intent : shadowOf(app).getBroadcastIntents())
				if (intent.getAction().endsWith("AudioCache.broadcast.STATUS_CHANGE"))
					states.add(intent.getStringExtra("quadafen.music.classic.extra.STATUS"));
			assertEquals(Arrays.asList("QUEUED", "STREAMING", "DOWNLOADING", "DOWNLOADED"), states);
			assertTrue(cache.isCached(uri));
			assertArrayEquals(song, Files.readAllBytes(new File(cache.getFinalPath(uri)).toPath()));
		} finally {
			server.stop(0);
		}
	}
}
