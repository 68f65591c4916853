package quadafen.music.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The Vivaldi album screen, opened from the home screen as a user opens it; every track lasts 5 s. */
public class Audio66890Test extends AlbumScreenTestCase<Audio66890> {
	public Audio66890Test() {
		super(Audio66890.class, "Audio66890/playlist_483263_499528_66890", 5000);
	}

	@Test
	public void opensWithTheExpandedAlbumPlayingItsFirstTrackThenLoadsTheSavedCopy() throws Exception {
		List<String> first = names(open());
		assertTrue(first.containsAll(Arrays.asList("LOAD", "EXPAND")));
		assertTrue(app.getFileStreamPath("Audio66890_playlist.json").exists());
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("Vivaldi tone 3 (E5)", rows().get(2));
		assertTrue(player.isPlaying());
		assertEquals("Vivaldi tone 1 (A4)", text(R.id.track_title));

		List<String> next = names(restart());
		assertTrue(next.contains("LOAD"));
		assertFalse(next.contains("EXPAND"));
		assertEquals(3, screen.getListAdapter().getCount());
		assertTrue(screen.playlist.isEqualTo(player.getPlaylist()));
	}

	@Test
	public void tappingATrackPlaysItWithTitleTimesAndSeekBar() throws Exception {
		open();
		tap(2);
		assertEquals("track3.mp3", player.getCurrentItem().getUri());
		assertEquals("Vivaldi tone 3 (E5)", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("0:02", text(R.id.time_current));
		SeekBar bar = seekBar();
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
		seek(3000);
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

		restart();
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
		tap(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals("track1.mp3", player.getCurrentItem().getUri());

		restart();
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
		tag("track1.mp3", "Vivaldi", "Tones", "1725");
		assertTrackInfo(0, "Vivaldi tone 1 (A4)", "Vivaldi", "Tones", "1725", "One-second test tone, 440 Hz");
		assertTrue(screen.showingTrackInfo);
	}

	@Test
	public void ringtoneNotificationAndAlarmStartTheRingtoneService() throws Exception {
		open();
		assertSetsSounds(1, "track2.mp3");
	}

	@Test
	public void ringtoneChecksGiveErrorToasts() throws Exception {
		savePlaylist(-1, new AudioItem("http://radio.invalid/;stream.mp3", "Radio", "", TrackType.STREAM));
		open();
		assertTrue(contextMenu(0, R.string.audio_context_menu_alarm_sound).isEmpty());
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(contextMenu(0, R.string.audio_context_menu_ringtone).isEmpty());
		assertEquals("Cannot set ringtone: no external storage.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackAsPlainText() throws Exception {
		open();
		assertShares(2, "Listening to Vivaldi tone 3 (E5)");
	}

	@Test
	public void refreshExpandsTheAlbumAgain() throws Exception {
		savePlaylist(-1, new AudioItem("track2.mp3", "Old", "", TrackType.ASSET));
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
		saveLongPlaylist(-1);
		open();
		ListView list = screen.getListView();
		tap(30);
		assertTrue(list.getLastVisiblePosition() < 30);
		menu(R.id.goto_current_track);
		assertEquals(30, list.getFirstVisiblePosition());
	}

	@Test
	public void aQueuedRemoteTrackShowsItsCacheStateAndIsDownloadedOnceOnline() throws Exception {
		// The remote track plays too.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		String uri = serve() + "song.mp3";
		savePlaylist(-1, new AudioItem(uri, "Remote", "", TrackType.URL));
		// The screen's cache file from an earlier session that ended before the queued download ran.
		queueInCacheFile(cache, uri);
		online(false);
		assertFalse(names(open()).contains("FileDownloader"));
		assertEquals("Remote", rows().get(0));
		assertTrue(player.isStreaming());
		assertEquals(CacheState.QUEUED, cache.getStatus(uri));

		online(true);
		shadowOf(app).clearBroadcastIntents();
		assertTrue(names(restart()).contains("FileDownloader"));
		List<String> states = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (intent.getAction().endsWith("AudioCache.broadcast.STATUS_CHANGE"))
				states.add(intent.getStringExtra("quadafen.music.classic.extra.STATUS"));
		assertEquals(Arrays.asList("QUEUED", "STREAMING", "DOWNLOADING", "DOWNLOADED"), states);
		assertTrue(cache.isCached(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFinalPath(uri)).toPath()));
	}
}
