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

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Bach album screen, opened from the home screen as a user does; its bundled tracks last 60 s. */
public class Audio66822Test extends AlbumScreenTestCase<Audio66822> {
	public Audio66822Test() {
		super(Audio66822.class, "Audio66822/playlist_483263_499528_66822", 60000);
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
		assertTrue(broadcasts("quadafen.music.classic.Audio66822.PlaylistManager.broadcast.").contains("PLAYLIST_LOADED"));
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals("Bach tone 1 (A4)", text(R.id.track_title));
	}

	@Test
	public void tappingATrackPlaysItWithTitleTimesAndSeekBarAndDraggingSeeks() throws Exception {
		open();
		tap(2);
		assertTrue(player.isPlaying());
		assertEquals("Bach tone 3 (E5)", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		SeekBar bar = seekBar();
		assertEquals(60000, bar.getMax());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(bar.getProgress() >= 2000);
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));

		seek(30000);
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
		tag("track1.mp3", "J. S. Bach", "Tones", "1722");
		open();
		assertTrackInfo(0, "Bach tone 1 (A4)", "J. S. Bach", "Tones", "1722", "One-second test tone, 440 Hz");
	}

	@Test
	public void setsATrackAsRingtoneNotificationOrAlarmSound() throws Exception {
		open();
		assertSetsSounds(1, "track2.mp3");
	}

	@Test
	public void sharesATrackAsPlainText() throws Exception {
		open();
		assertShares(1, "Listening to Bach tone 2 (C5)");
	}

	@Test
	public void aLiveStreamOrMissingStorageGivesAnErrorToastInsteadOfARingtone() throws Exception {
		savePlaylist(-1, new AudioItem("live", "Radio", "", TrackType.STREAM));
		open();
		assertTrue(contextMenu(0, R.string.audio_context_menu_alarm_sound).isEmpty());
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(contextMenu(0, R.string.audio_context_menu_notification_sound).isEmpty());
		assertEquals("Cannot set notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsTheAlbumAgain() throws Exception {
		savePlaylist(-1, new AudioItem("track1.mp3", "Old", "", TrackType.ASSET));
		open();
		assertEquals(Arrays.asList("Old"), rows());
		menu(R.id.refresh);
		assertEquals(Arrays.asList("Bach tone 1 (A4)", "Bach tone 2 (C5)", "Bach tone 3 (E5)"), rows());
	}

	@Test
	public void goToCurrentTrackScrollsToIt() throws Exception {
		saveLongPlaylist(30);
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
		String uri = serve() + "track.mp3";
		savePlaylist(-1, new AudioItem(uri, "Remote", "", TrackType.URL));
		// The cache file of an earlier run, when the download was queued.
		queueInCacheFile(Robolectric.buildService(AudioCacheService.class).create().get(), uri);
		online(false);
		open();
		// The cache file loads after the first refresh; the second open sees it, and offline keeps it queued.
		restart();
		assertEquals(CacheState.QUEUED, cache.getStatus(uri));
		assertFalse(screen.isDownloaded(uri));

		online(true);
		restart();
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
		assertTrue(screen.isDownloaded(uri));
	}
}
