package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Schubert album screen's jobs, reached as a user does: the home screen, then a tap on the album. */
public class Audio66957Test extends AlbumScreenTestCase<Audio66957> {
	/** Both bundled tracks last 100 s. */
	public Audio66957Test() {
		super(Audio66957.class, "Audio66957/playlist_483263_499528_66957", 100000);
	}

	@Test
	public void opensWithTheAlbumExpandedSavedAndLoadedOnTheNextStartAndPlaysTheFirstTrack() throws Exception {
		List<String> started = names(open());
		assertEquals(Arrays.asList("LOAD", "AudioCacheLoader", "EXPAND", "PLAY"), started.subList(0, 4));
		assertEquals(2, screen.getListAdapter().getCount());
		assertEquals("Schubert tone 2 (C5)", rows().get(1));
		assertTrue(player.isPlaying());
		assertEquals("Schubert tone 1 (A4)", text(R.id.track_title));

		started = names(restart());
		assertTrue(started.contains("LOAD"));
		assertFalse(started.contains("EXPAND"));
		assertEquals(2, screen.getListAdapter().getCount());
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
	}

	@Test
	public void tappingATrackPlaysItWithTitleTimesAndSeekBar() throws Exception {
		open();
		tap(1);
		assertEquals("track2.mp3", player.getCurrentItem().getUri());
		assertEquals("Schubert tone 2 (C5)", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("1:40", text(R.id.time_total));
		SeekBar bar = seekBar();
		assertTrue(bar.isEnabled());
		assertEquals(100000, bar.getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void buttonsPauseWithABlinkingTimePlayMoveAndStop() throws Exception {
		open();
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(shown, time.getVisibility());
		click(R.id.play);
		assertTrue(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		assertEquals("Schubert tone 2 (C5)", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Schubert tone 1 (A4)", text(R.id.track_title));
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		open();
		seek(61000);
		assertEquals(61000, player.getPosition());
		assertEquals(61000, seekBar().getProgress());
		assertEquals("1:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuSetOrderAndIndicatorsAndSurviveARestart() throws Exception {
		open();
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

		restart();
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
		tag("track2.mp3", "Franz Schubert", "Tones", "1827");
		open();
		assertTrackInfo(1, "Schubert tone 2 (C5)", "Franz Schubert", "Tones", "1827", "One-second test tone");
	}

	@Test
	public void ringtoneNotificationAndAlarmSoundStartTheRingtoneService() throws Exception {
		open();
		assertSetsSounds(1, "track2.mp3");
	}

	@Test
	public void shareSendsTheTrackAsPlainText() throws Exception {
		open();
		assertShares(1, "Listening to Schubert tone 2 (C5)");
	}

	@Test
	public void aLiveStreamOrMissingStorageGivesAToastInsteadOfASound() throws Exception {
		savePlaylist(-1, new AudioItem("http://127.0.0.1:1/;stream.mp3", "Radio", "", TrackType.STREAM),
				new AudioItem("track1.mp3", "Tone", "", TrackType.ASSET));
		open();
		assertTrue(contextMenu(0, R.string.audio_context_menu_ringtone).isEmpty());
		assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(contextMenu(1, R.string.audio_context_menu_notification_sound).isEmpty());
		assertEquals("Cannot set notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsTheAlbumAgain() throws Exception {
		savePlaylist(-1, new AudioItem("track1.mp3", "Tone", "", TrackType.ASSET));
		open();
		assertEquals(1, screen.getListAdapter().getCount());
		menu(R.id.refresh);
		assertEquals(2, screen.getListAdapter().getCount());
		assertEquals("Schubert tone 2 (C5)", rows().get(1));
	}

	@Test
	public void goToCurrentTrackScrollsToIt() throws Exception {
		saveLongPlaylist(-1);
		open();
		tap(30);
		ListView list = screen.getListView();
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getLastVisiblePosition() < 30);
		menu(R.id.goto_current_track);
		assertTrue(list.getFirstVisiblePosition() <= 30 && 30 <= list.getLastVisiblePosition());
	}

	/**
	 * The cache service already holds this screen's cache, with one track queued and one marked downloaded whose file
	 * is gone: opening the screen clears the stale flag, and downloads the queued track only while online.
	 */
	@Test
	public void remoteTracksInThePlaylistFileShowTheirCacheStateAndDownloadWhenOnline() throws Exception {
		String base = serve();
		savePlaylist(-1, new AudioItem(base + "queued.mp3", "Queued", "", TrackType.URL), new AudioItem(base + "gone.mp3", "Gone", "", TrackType.URL));
		cache.loadCache("Audio66957_cache.dat");
		run();
		cache.setStatus(base + "queued.mp3", CacheState.QUEUED);
		cache.setStatus(base + "gone.mp3", CacheState.DOWNLOADED);
		cache.setDownloaded(base + "gone.mp3", true);
		online(false);
		open();
		assertEquals("Queued", rows().get(0));
		assertFalse(cache.isCached(base + "gone.mp3"));
		assertEquals(CacheState.QUEUED, cache.getStatus(base + "queued.mp3"));
		close();

		online(true);
		assertTrue(names(open()).contains("FileDownloader"));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(base + "queued.mp3"));
		assertTrue(new File(cache.getFinalPath(base + "queued.mp3")).exists());
	}
}
