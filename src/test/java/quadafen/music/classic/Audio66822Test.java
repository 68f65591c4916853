package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import android.view.View;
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

/** The Bach album screen, opened from the home screen as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Audio66822Test {
	private static final String FOLDER = "Audio66822/playlist_483263_499528_66822";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Audio66822> controller;
	private Audio66822 screen;

	/** The services the screen binds, the album's bundled tracks playable (60 s each) and with tags. */
	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (int i = 1; i <= 3; i++) {
			AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/track" + i + ".mp3");
			DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "J. S. Bach");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1722");
		}
		player = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("quadafen.music.classic.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/** Taps the album on the home screen, opens the screen it starts and runs what they start. */
	private void open() throws Exception {
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		((ViewGroup) dashboard.findViewById(R.id.dashboard_layout)).getChildAt(0).performClick();
		controller = Robolectric.buildActivity(Audio66822.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		screen = controller.get();
		settle();
	}

	/** Leaves the screen (it saves its playlist) and opens it again. */
	private void restart() throws Exception {
		controller.pause().stop().destroy();
		open();
	}

	/** Runs every service started so far: the player takes its commands, the intent services handle theirs. */
	private void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> c = Class.forName(intent.getComponent().getClassName());
			if (c == AudioService.class) {
				player.onStartCommand(intent, 0, 1);
			} else if (c != AudioCacheService.class) { // a bind, which Robolectric lists too
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(Robolectric.buildService(c.asSubclass(IntentService.class), intent).create().get(), intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Saves a playlist file as the playlist manager would have saved it. */
	private void writePlaylist(int current, AudioItem... tracks) throws Exception {
		Playlist list = new Playlist(FOLDER, new ArrayList<AudioItem>(Arrays.asList(tracks)));
		list.setCurrentIndex(current);
		new PlaylistFile(list).save(app, "Audio66822_playlist.json");
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		settle();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		settle();
	}

	/** Opens a row's context menu as a long press does and picks the item with that title. */
	private void contextMenu(int row, int title) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title)))
				screen.onContextItemSelected(menu.getItem(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean sent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (intent.getAction().equals(action))
				return true;
		return false;
	}

	/** The titles the list shows. */
	private List<String> rows() {
		ListView list = screen.getListView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		return titles;
	}

	@Test
	public void opensWithTheAlbumExpandedSavedAndLoadedOnTheNextStart() throws Exception {
		open();
		List<String> album = Arrays.asList("Bach tone 1 (A4)", "Bach tone 2 (C5)", "Bach tone 3 (E5)");
		assertEquals(album, rows());
		assertTrue(app.getFileStreamPath("Audio66822_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio66822_PlaylistManager.getStatus(app));
		assertTrue(player.isPlaying());
		assertEquals("Bach tone 1 (A4)", text(R.id.track_title));

		restart();
		assertEquals(album, rows());
		assertTrue(sent("quadafen.music.classic.Audio66822.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals("Bach tone 1 (A4)", text(R.id.track_title));
	}

	@Test
	public void tappingATrackPlaysItWithTitleTimesAndSeekBarAndDraggingSeeks() throws Exception {
		open();
		ListView list = screen.getListView();
		list.performItemClick(list.getChildAt(2), 2, 2);
		settle();
		assertTrue(player.isPlaying());
		assertEquals("Bach tone 3 (E5)", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(60000, bar.getMax());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(bar.getProgress() >= 2000);
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));

		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, player.getPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void playPauseStopNextAndPreviousDriveThePlayer() throws Exception {
		open();
		click(R.id.play);
		click(R.id.next);
		assertEquals("Bach tone 2 (C5)", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Bach tone 1 (A4)", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	private int indicator(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shuffleAndRepeatFromTheMenuSetOrderAndIndicatorsAndSurviveARestart() throws Exception {
		open();
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
		menu(R.id.repeat_mode_all);

		restart();
		assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_off);
		assertEquals(PlayOrder.SEQUENTIAL, screen.playlist.getPlayOrder());
		assertEquals(RepeatMode.OFF, screen.playlist.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
	}

	@Test
	public void trackInfoShowsTitleAlbumArtistYearAndDescription() throws Exception {
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		String[] expected = {"Bach tone 1 (A4)", "Tones", "J. S. Bach", "1722", "One-second test tone, 440 Hz"};
		int[] views = {R.id.title_text, R.id.album_text, R.id.artist_text, R.id.year_text, R.id.description_text};
		for (int i = 0; i < views.length; i++)
			assertEquals(expected[i], ((TextView) ShadowDialog.getLatestDialog().findViewById(views[i])).getText().toString());
	}

	@Test
	public void setsATrackAsRingtoneNotificationOrAlarmSound() throws Exception {
		open();
		int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String extra = "quadafen.music.classic.SetRingtoneService.";
		for (int i = 0; i < titles.length; i++) {
			contextMenu(1, titles[i]);
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
			assertEquals("track2.mp3", ((AudioItem) started.getParcelableExtra(extra + "AUDIO_ITEM")).getUri());
			assertEquals(FOLDER, started.getStringExtra(extra + "AUDIO_FOLDER"));
			assertEquals(types[i], started.getIntExtra(extra + "RINGTONE_TYPE", -1));
		}
	}

	@Test
	public void sharesATrackAsPlainText() throws Exception {
		open();
		contextMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Listening to Bach tone 2 (C5)", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aLiveStreamOrMissingStorageGivesAnErrorToastInsteadOfARingtone() throws Exception {
		writePlaylist(-1, new AudioItem("live", "Radio", "", TrackType.STREAM));
		open();
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		contextMenu(0, R.string.audio_context_menu_notification_sound);
		assertEquals("Cannot set notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void refreshExpandsTheAlbumAgain() throws Exception {
		writePlaylist(-1, new AudioItem("track1.mp3", "Old", "", TrackType.ASSET));
		open();
		assertEquals(Arrays.asList("Old"), rows());
		menu(R.id.refresh);
		assertEquals(Arrays.asList("Bach tone 1 (A4)", "Bach tone 2 (C5)", "Bach tone 3 (E5)"), rows());
	}

	@Test
	public void goToCurrentTrackScrollsToIt() throws Exception {
		AudioItem[] tracks = new AudioItem[40];
		for (int i = 0; i < tracks.length; i++)
			tracks[i] = new AudioItem("track1.mp3", "Tone " + i, "", TrackType.ASSET);
		writePlaylist(30, tracks);
		open();
		// The first track started when the screen opened; the list is scrolled away from it.
		ListView list = screen.getListView();
		list.setSelection(35);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(list.getFirstVisiblePosition() > 0);
		menu(R.id.goto_current_track);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, list.getFirstVisiblePosition());
	}

	@Test
	public void aRemoteTrackQueuedInTheCacheFileIsDownloadedWhenCachingIsAllowed() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			byte[] body = {'I', 'D', '3', 1, 2, 3};
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
			writePlaylist(-1, new AudioItem(uri, "Remote", "", TrackType.URL));
			// The cache file of an earlier run, when the download was queued.
			AudioCacheService earlier = Robolectric.buildService(AudioCacheService.class).create().get();
			earlier.setStatus(uri, CacheState.QUEUED);
			earlier.onStartCommand(new Intent("quadafen.music.classic.AudioCache.action.SAVE_CACHE")
					.putExtra("quadafen.music.classic.extra.FILENAME", "Audio66822_cache.dat"), 0, 1);
			settle();
			ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo online = connectivity.getActiveNetworkInfo();
			shadowOf(connectivity).setActiveNetworkInfo(null);
			open();
			assertEquals(CacheState.QUEUED, cache.getStatus(uri));
			assertFalse(screen.isDownloaded(uri));

			shadowOf(connectivity).setActiveNetworkInfo(online);
			restart();
			assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
			assertTrue(screen.isDownloaded(uri));
		} finally {
			server.stop(0);
		}
	}
}
