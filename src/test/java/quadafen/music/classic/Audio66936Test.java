package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Debussy album screen, opened from the home screen as a user does, with the services it binds and starts driven by hand. */
@RunWith(RobolectricTestRunner.class)
public class Audio66936Test {
	private static final String FOLDER = "Audio66936/playlist_483263_499528_66936";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> started = new ArrayList<Intent>();
	private ActivityController<Audio66936> controller;
	private Audio66936 screen;
	private AudioService player;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (int i = 1; i <= 3; i++)
			ShadowMediaPlayer.addMediaInfo(asset(i), new MediaInfo(5000, 0));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	private DataSource asset(int track) throws Exception {
		AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/track" + track + ".mp3");
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		return source;
	}

	/** Home screen, tap the album; the screen binds a fresh player and the cache service. */
	private void open() throws Exception {
		player = Robolectric.buildService(AudioService.class).create().get();
		Intent bindPlayer = new Intent("quadafen.music.classic.audio.action.START", null, app, AudioService.class);
		Intent bindCache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer, bindPlayer.getComponent(), player.onBind(bindPlayer));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		List<String> classes = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
		((ViewGroup) dashboard.findViewById(R.id.dashboard_layout)).getChildAt(classes.indexOf(Audio66936.class.getName())).performClick();
		controller = Robolectric.buildActivity(Audio66936.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		screen = controller.get();
		started.clear();
		drive();
	}

	private void restart() throws Exception {
		controller.pause().stop().destroy();
		drive();
		open();
	}

	/** Runs what the screen started (playlist manager, player, cache loader, downloader) until nothing is left. */
	private void drive() throws Exception {
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			started.add(intent);
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class)
				player.onStartCommand(intent, 0, 1);
			else if (IntentService.class.isAssignableFrom(type) && type != SetRingtoneService.class)
				handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class), intent).get(), intent);
		}
	}

	private List<String> managerActions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : started)
			if (intent.getComponent().getClassName().endsWith("_PlaylistManager"))
				actions.add(intent.getAction().replaceAll(".*\\.", ""));
		return actions;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		drive();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		drive();
	}

	/** Opens the context menu of a row and picks the entry with that title. */
	private void contextMenu(int position, int title) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title)))
				item = menu.getItem(i);
		screen.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void writePlaylist(AudioItem... items) throws Exception {
		new PlaylistFile(new Playlist(FOLDER, Arrays.asList(items))).save(app, "Audio66936_playlist.json");
	}

	private boolean shows(int imageId, int drawableId) {
		return ((ImageView) screen.findViewById(imageId)).getDrawable().getConstantState()
				.equals(app.getResources().getDrawable(drawableId).getConstantState());
	}

	@Test
	public void opensWithTheAlbumExpandedSavedThenLoadedAndPlaysTheFirstTrack() throws Exception {
		open();
		assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
		assertTrue(app.getFileStreamPath("Audio66936_playlist.json").exists());
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("Debussy tone 3 (E5)", ((AudioItem) screen.getListAdapter().getItem(2)).getTitle());
		assertTrue(player.isPlaying());
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		assertEquals("Debussy tone 1 (A4)", text(R.id.track_title));

		restart();
		assertFalse(managerActions().contains("EXPAND"));
		assertEquals("LOAD", managerActions().get(0));
		assertEquals(3, screen.getListAdapter().getCount());
		assertTrue(player.isPlaying());
	}

	@Test
	public void tappingATrackPlaysItAndDraggingTheSeekBarSeeks() throws Exception {
		open();
		screen.getListView().performItemClick(null, 2, 2);
		drive();
		assertEquals("track3.mp3", player.getCurrentItem().getUri());
		assertEquals("Debussy tone 3 (E5)", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(5000, seekBar.getMax());
		assertTrue(seekBar.isEnabled());

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
		drive();
		assertEquals(2500, player.getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void playPauseNextPreviousAndStopDriveThePlayer() throws Exception {
		open();
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.next);
		assertEquals("Debussy tone 2 (C5)", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuSetOrderAndIndicatorsAndSurviveARestart() throws Exception {
		open();
		menu(R.id.shuffle_mode_on);
		assertEquals(PlayOrder.SHUFFLE, player.getPlayOrder());
		assertTrue(shows(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on));
		menu(R.id.repeat_mode_single);
		assertTrue(shows(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_one));
		menu(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, player.getRepeatMode());

		restart();
		assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		assertTrue(shows(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on));
		assertTrue(shows(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all));
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_off);
		assertEquals(PlayOrder.SEQUENTIAL, player.getPlayOrder());
		assertEquals(RepeatMode.OFF, player.getRepeatMode());
		assertTrue(shows(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_off));
		assertTrue(shows(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_off));
	}

	@Test
	public void trackInfoShowsTheTagsAndDescription() throws Exception {
		DataSource track1 = asset(1);
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Claude Debussy");
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "1905");
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Debussy tone 1 (A4)", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Claude Debussy", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals("1905", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		assertEquals("One-second test tone, 440 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void aTrackBecomesRingtoneNotificationOrAlarmSound() throws Exception {
		open();
		int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		int[] types = {1, 2, 4};
		for (int i = 0; i < titles.length; i++) {
			contextMenu(1, titles[i]);
			Intent intent = shadowOf(app).getNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertEquals("track2.mp3", ((AudioItem) intent.getParcelableExtra("quadafen.music.classic.SetRingtoneService.AUDIO_ITEM")).getUri());
			assertEquals(FOLDER, intent.getStringExtra("quadafen.music.classic.SetRingtoneService.AUDIO_FOLDER"));
			assertEquals(types[i], intent.getIntExtra("quadafen.music.classic.SetRingtoneService.RINGTONE_TYPE", 0));
		}
	}

	@Test
	public void shareSendsTheTrackAsPlainText() throws Exception {
		open();
		contextMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(screen.getString(R.string.listening_to, "Debussy tone 2 (C5)"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aLiveStreamOrMissingStorageGivesAnErrorToast() throws Exception {
		writePlaylist(new AudioItem("radio.pls", "Radio", "", TrackType.STREAM));
		open();
		contextMenu(0, R.string.audio_context_menu_ringtone);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception {
		open();
		Playlist before = screen.playlist;
		started.clear();
		menu(R.id.refresh);
		assertEquals("EXPAND", managerActions().get(0));
		assertNotSame(before, screen.playlist);
		assertEquals(3, screen.getListAdapter().getCount());
	}

	@Test
	public void goToCurrentTrackScrollsToIt() throws Exception {
		open();
		click(R.id.next);
		click(R.id.next);
		menu(R.id.goto_current_track);
		assertEquals(2, screen.getListView().getSelectedItemPosition());
	}

	@Test
	public void remoteTracksOfThePlaylistFileGetTheirCacheStatesAndAQueuedOneIsDownloaded() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
			exchange.close();
		});
		server.start();
		try {
			String queued = "http://127.0.0.1:" + server.getAddress().getPort() + "/queued.mp3";
			String stale = "http://127.0.0.1:" + server.getAddress().getPort() + "/stale.mp3";
			writePlaylist(new AudioItem(queued, "Queued", "", TrackType.URL), new AudioItem(stale, "Stale", "", TrackType.URL));
			// The cache loaded for an earlier visit still holds a queued download, and a track marked as playing that no longer plays.
			cache.loadCache("Audio66936_cache.dat");
			drive();
			cache.setStatus(queued, CacheState.QUEUED);
			cache.setStatus(stale, CacheState.PLAYING);
			open();
			assertEquals("Queued", ((AudioItem) screen.getListAdapter().getItem(0)).getTitle());
			assertEquals(CacheState.STOPPED, cache.getStatus(stale));
			assertEquals(CacheState.DOWNLOADED, cache.getStatus(queued));
			assertTrue(new File(cache.getFinalPath(queued)).exists());
		} finally {
			server.stop(0);
		}
	}
}
