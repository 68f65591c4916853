package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Debussy album screen, opened from the home screen as a user does; its bundled tracks last 5 s. */
public class Audio66936Test extends AlbumScreenTestCase<Audio66936> {
	public Audio66936Test() {
		super(Audio66936.class, "Audio66936/playlist_483263_499528_66936", 5000);
	}

	/** The screen binds a fresh player each time it opens. */
	@Override
	protected List<Intent> open() throws Exception {
		bindPlayer();
		return super.open();
	}

	@Test
	public void opensWithTheAlbumExpandedSavedThenLoadedAndPlaysTheFirstTrack() throws Exception {
		assertEquals(Arrays.asList("LOAD", "AudioCacheLoader", "EXPAND", "PLAY"), names(open()));
		assertTrue(app.getFileStreamPath("Audio66936_playlist.json").exists());
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("Debussy tone 3 (E5)", rows().get(2));
		assertTrue(player.isPlaying());
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		assertEquals("Debussy tone 1 (A4)", text(R.id.track_title));

		List<String> started = names(restart());
		assertFalse(started.contains("EXPAND"));
		assertEquals("LOAD", started.get(0));
		assertEquals(3, screen.getListAdapter().getCount());
		assertTrue(player.isPlaying());
	}

	@Test
	public void tappingATrackPlaysItAndDraggingTheSeekBarSeeks() throws Exception {
		open();
		tap(2);
		assertEquals("track3.mp3", player.getCurrentItem().getUri());
		assertEquals("Debussy tone 3 (E5)", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		SeekBar seekBar = seekBar();
		assertEquals(5000, seekBar.getMax());
		assertTrue(seekBar.isEnabled());

		seek(2500);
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
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		menu(R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
		menu(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, player.getRepeatMode());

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
	public void trackInfoShowsTheTagsAndDescription() throws Exception {
		tag("track1.mp3", "Claude Debussy", "Tones", "1905");
		open();
		assertTrackInfo(0, "Debussy tone 1 (A4)", "Claude Debussy", "Tones", "1905", "One-second test tone, 440 Hz");
	}

	@Test
	public void aTrackBecomesRingtoneNotificationOrAlarmSound() throws Exception {
		open();
		assertSetsSounds(1, "track2.mp3");
	}

	@Test
	public void shareSendsTheTrackAsPlainText() throws Exception {
		open();
		assertShares(1, screen.getString(R.string.listening_to, "Debussy tone 2 (C5)"));
	}

	@Test
	public void aLiveStreamOrMissingStorageGivesAnErrorToast() throws Exception {
		savePlaylist(-1, new AudioItem("radio.pls", "Radio", "", TrackType.STREAM));
		open();
		assertTrue(contextMenu(0, R.string.audio_context_menu_ringtone).isEmpty());
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(contextMenu(0, R.string.audio_context_menu_alarm_sound).isEmpty());
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception {
		open();
		Playlist before = screen.playlist;
		assertEquals("EXPAND", names(menu(R.id.refresh)).get(0));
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
		String base = serve();
		String queued = base + "queued.mp3";
		String stale = base + "stale.mp3";
		savePlaylist(-1, new AudioItem(queued, "Queued", "", TrackType.URL), new AudioItem(stale, "Stale", "", TrackType.URL));
		// The cache loaded for an earlier visit still holds a queued download, and a track marked as playing that no longer plays.
		cache.loadCache("Audio66936_cache.dat");
		run();
		cache.setStatus(queued, CacheState.QUEUED);
		cache.setStatus(stale, CacheState.PLAYING);
		open();
		assertEquals("Queued", rows().get(0));
		assertEquals(CacheState.STOPPED, cache.getStatus(stale));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(queued));
		assertTrue(new File(cache.getFinalPath(queued)).exists());
	}
}
