package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The Chopin album screen, opened from the home screen as a user opens it; every track lasts 100 s. */
public class Audio66929Test extends AlbumScreenTestCase<Audio66929> {
	public Audio66929Test() {
		super(Audio66929.class, "Audio66929/playlist_483263_499528_66929", 100000);
	}

	@Test
	public void opensWithTheExpandedAlbumPlayingItsFirstTrackThenLoadsTheSavedCopy() throws Exception {
		List<String> first = names(open());
		assertTrue(first.containsAll(Arrays.asList("LOAD", "EXPAND")));
		assertTrue(app.getFileStreamPath("Audio66929_playlist.json").exists());
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("Chopin tone 3 (E5)", rows().get(2));
		assertTrue(player.isPlaying());
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		assertEquals("Chopin tone 1 (A4)", text(R.id.track_title));

		List<String> next = names(restart());
		assertTrue(next.contains("LOAD"));
		assertFalse(next.contains("EXPAND"));
		assertEquals(3, screen.getListAdapter().getCount());
		assertTrue(screen.playlist.isSamePlaylist(player.getPlaylist()));
	}

	@Test
	public void tappingATrackPlaysItWithItsTitleTimesAndSeekBar() throws Exception {
		open();
		tap(1);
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
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.next);
		assertEquals("track2.mp3", player.getCurrentItem().getUri());
		click(R.id.prev);
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		open();
		seek(61000);
		assertEquals(61000, player.getPosition());
		assertEquals("1:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatModesShowAndSurviveARestart() throws Exception {
		open();
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(PlayOrder.SHUFFLE, player.getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, player.getRepeatMode());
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
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
	}

	@Test
	public void trackInfoShowsTheTagsAndDescription() throws Exception {
		tag("track1.mp3", "Chopin", "Tones", "1830");
		open();
		assertTrackInfo(0, "Chopin tone 1 (A4)", "Chopin", "Tones", "1830", "One-second test tone, 440 Hz");
	}

	@Test
	public void aTrackBecomesRingtoneNotificationOrAlarmSound() throws Exception {
		open();
		assertSetsSounds(1, "track2.mp3");
	}

	@Test
	public void shareSendsTheTrackAsPlainText() throws Exception {
		open();
		assertShares(2, "Listening to Chopin tone 3 (E5)");
	}

	@Test
	public void aLiveStreamOrMissingStorageCannotBeASound() throws Exception {
		savePlaylist(-1, new AudioItem("track1.mp3", "Tone", "", TrackType.ASSET), new AudioItem("stream", "Radio", "", TrackType.STREAM));
		open();
		assertTrue(contextMenu(1, R.string.audio_context_menu_ringtone).isEmpty());
		assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(contextMenu(0, R.string.audio_context_menu_alarm_sound).isEmpty());
		assertEquals("Cannot set alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsTheAlbumAgain() throws Exception {
		open();
		Playlist before = screen.playlist;
		assertTrue(names(menu(R.id.refresh)).contains("EXPAND"));
		assertNotSame(before, screen.playlist);
		assertEquals(3, screen.getListAdapter().getCount());
	}

	@Test
	public void goToCurrentTrackScrollsToIt() throws Exception {
		saveLongPlaylist(-1);
		open();
		tap(20);
		assertEquals(0, screen.getListView().getFirstVisiblePosition());
		menu(R.id.goto_current_track);
		assertEquals(20, screen.getListView().getFirstVisiblePosition());
	}

	@Test
	public void aQueuedRemoteTrackIsDownloadedIntoTheCache() throws Exception {
		// The remote track plays too.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		String uri = serve() + "remote.mp3";
		savePlaylist(-1, new AudioItem(uri, "Remote", "", TrackType.URL));
		// The cache service still holds the album's cache from an earlier visit, with this download queued.
		queueInCacheFile(cache, uri);
		cache.loadCache("Audio66929_cache.dat");
		run();
		open();
		assertEquals(uri, player.getCurrentItem().getUri());
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
		assertTrue(Audio66929.isCached(screen, uri));
		assertTrue(new File(cache.getFinalPath(uri)).exists());
	}
}
