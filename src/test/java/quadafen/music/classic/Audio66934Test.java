package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The album screen Audio66934 as the app starts it: the home screen, then a tap on the album; its tracks last 2 s. */
public class Audio66934Test extends AlbumScreenTestCase<Audio66934> {
	private static final String TRACK1 = "Tchaikovsky tone 1 (A4)";
	private static final String TRACK2 = "Tchaikovsky tone 2 (C5)";

	public Audio66934Test() {
		super(Audio66934.class, "Audio66934/playlist_483263_499528_66934", 2000);
	}

	@Test
	public void opensWithTheAlbumExpandedAndSavedThenLoadsItsFileAndPlayStartsTheFirstTrack() throws Exception {
		List<String> started = names(open());
		assertEquals(Arrays.asList(TRACK1, TRACK2), rows());
		assertTrue(started.containsAll(Arrays.asList("LOAD", "EXPAND")));
		assertTrue(app.getFileStreamPath("Audio66934_playlist.json").exists());

		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(TRACK1, text(R.id.track_title));

		started = names(restart());
		assertEquals(Arrays.asList(TRACK1, TRACK2), rows());
		assertTrue(started.contains("LOAD"));
		assertFalse(started.contains("EXPAND"));
	}

	@Test
	public void tappingATrackPlaysItWithTitleTimesAndSeekBar() throws Exception {
		open();
		tap(1);
		assertTrue(player.isPlaying());
		assertEquals(TRACK2, player.getCurrentItem().getTitle());
		assertEquals(TRACK2, text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:02", text(R.id.time_total));
		SeekBar seekBar = seekBar();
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
		seek(1500);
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

		restart();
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
		tag("track1.mp3", "Artist", "Album", "1893");
		open();
		assertTrackInfo(0, TRACK1, "Artist", "Album", "1893", "One-second test tone, 440 Hz");
	}

	@Test
	public void aTrackBecomesRingtoneNotificationOrAlarmSoundAndIsSharedAsText() throws Exception {
		open();
		assertSetsSounds(1, "track2.mp3");
		assertShares(1, screen.getString(R.string.listening_to, TRACK2));
	}

	@Test
	public void aLiveStreamOrMissingStorageGivesAnErrorToast() throws Exception {
		savePlaylist(-1, new AudioItem(serve() + "live", "Live", "", TrackType.STREAM));
		open();
		assertTrue(contextMenu(0, R.string.audio_context_menu_notification_sound).isEmpty());
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(contextMenu(0, R.string.audio_context_menu_alarm_sound).isEmpty());
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsTheAlbumAgain() throws Exception {
		savePlaylist(-1, new AudioItem("track1.mp3", "Old", "", TrackType.ASSET));
		open();
		assertEquals(Arrays.asList("Old"), rows());
		assertTrue(names(menu(R.id.refresh)).contains("EXPAND"));
		assertEquals(Arrays.asList(TRACK1, TRACK2), rows());
	}

	@Test
	public void goToCurrentTrackScrollsToIt() throws Exception {
		saveLongPlaylist(35);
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
		String uri = serve() + "track.mp3";
		savePlaylist(-1, new AudioItem(uri, "Remote", "", TrackType.URL));
		// The cache service runs with its saved cache, which holds the track queued for download.
		cache.loadCache("Audio66934_cache.dat");
		run();
		cache.setStatus(uri, CacheState.QUEUED);
		online(false);
		assertFalse(names(open()).contains("FileDownloader"));
		assertEquals(Arrays.asList("Remote"), rows());
		assertEquals(CacheState.QUEUED, cache.getStatus(uri));

		online(true);
		assertTrue(names(restart()).contains("FileDownloader"));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
		assertTrue(new File(cache.getFinalPath(uri)).exists());
		assertTrue(screen.isTrackCached(uri));
	}
}
