package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Brahms album screen, reached as a user does: the home screen, then a tap on the album. */
public class Audio66963Test extends AlbumScreenTestCase<Audio66963> {
	/** The three bundled tracks last 100 s. */
	public Audio66963Test() {
		super(Audio66963.class, "Audio66963/playlist_483263_499528_66963", 100000);
	}

	@Test
	public void opensWithTheAlbumExpandedSavedAndLoadedOnTheNextStartPlayingTheFirstTrack() throws Exception {
		assertEquals(Arrays.asList("LOAD", "AudioCacheLoader", "EXPAND", "PLAY"), names(open()));
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("Brahms tone 3 (E5)", rows().get(2));
		assertTrue(player.isPlaying());
		assertEquals("Brahms tone 1 (A4)", text(R.id.track_title));

		List<String> next = names(restart());
		assertTrue(next.contains("LOAD"));
		assertFalse(next.contains("EXPAND"));
		assertEquals(3, screen.getListAdapter().getCount());
	}

	@Test
	public void tappingATrackPlaysItWithTitleTimesAndSeekBar() throws Exception {
		open();
		tap(1);
		assertEquals("track2.mp3", player.getCurrentItem().getUri());
		assertEquals("Brahms tone 2 (C5)", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("1:40", text(R.id.time_total));
		SeekBar bar = seekBar();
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
		assertEquals("Brahms tone 2 (C5)", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Brahms tone 1 (A4)", text(R.id.track_title));
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		open();
		tap(0);
		seek(61000);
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
		tag("track1.mp3", "Johannes Brahms", "Tones", "1868");
		open();
		assertTrackInfo(0, "Brahms tone 1 (A4)", "Johannes Brahms", "Tones", "1868", "One-second test tone, 440 Hz");
	}

	@Test
	public void ringtoneNotificationAndAlarmSoundStartTheRingtoneService() throws Exception {
		open();
		assertSetsSounds(1, "track2.mp3");
	}

	@Test
	public void shareSendsTheTrackAsPlainText() throws Exception {
		open();
		assertShares(2, "Listening to Brahms tone 3 (E5)");
	}

	@Test
	public void aLiveStreamOrMissingStorageGivesAToastInsteadOfASound() throws Exception {
		savePlaylist(-1, new AudioItem("http://127.0.0.1:1/;stream.mp3", "Radio", "", TrackType.STREAM),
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
		savePlaylist(-1, new AudioItem("track1.mp3", "Tone", "", TrackType.ASSET));
		open();
		assertEquals(1, screen.getListAdapter().getCount());
		assertEquals(Arrays.asList("EXPAND"), names(menu(R.id.refresh)));
		assertEquals(3, screen.getListAdapter().getCount());
	}

	@Test
	public void goToCurrentTrackScrollsToIt() throws Exception {
		open();
		tap(2);
		screen.getListView().setSelection(0);
		menu(R.id.goto_current_track);
		assertEquals(2, screen.getListView().getSelectedItemPosition());
	}

	/** A track queued in the screen's cache file stays queued while offline and is downloaded once online. */
	@Test
	public void aRemoteTrackInThePlaylistFileIsDownloadedWhenOnline() throws Exception {
		String uri = serve() + "song.mp3";
		savePlaylist(-1, new AudioItem(uri, "Remote", "", TrackType.URL));
		queueInCacheFile(cache, uri);
		online(false);
		open();
		assertEquals("Remote", rows().get(0));
		assertEquals(CacheState.QUEUED, cache.getStatus(uri));
		close();

		online(true);
		assertTrue(names(open()).contains("FileDownloader"));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
		assertTrue(new File(cache.getFinalPath(uri)).exists());
	}
}
