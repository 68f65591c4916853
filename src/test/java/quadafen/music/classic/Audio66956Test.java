package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The album screen Audio66956, opened from the home screen as a user does; its bundled tracks last 200 s. */
public class Audio66956Test extends AlbumScreenTestCase<Audio66956> {
	public Audio66956Test() {
		super(Audio66956.class, "Audio66956/playlist_483263_499528_66956", 200000);
	}

	@Test
	public void opensWithTheAlbumExpandedAndSavedThenLoadedFromItsFilePlayingTheFirstTrack() throws Exception {
		open();
		assertEquals(Arrays.asList("Handel tone 1 (A4)", "Handel tone 2 (C5)", "Handel tone 3 (E5)"), rows());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
				broadcasts("quadafen.music.classic.Audio66956.PlaylistManager.broadcast."));
		shadowOf(app).clearBroadcastIntents();
		restart();
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"),
				broadcasts("quadafen.music.classic.Audio66956.PlaylistManager.broadcast."));
		assertEquals(3, rows().size());
		assertTrue(player.isPlaying());
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		assertEquals("Handel tone 1 (A4)", text(R.id.track_title));
	}

	@Test
	public void tappingATrackPlaysItAndTheButtonsAndTheSeekBarControlIt() throws Exception {
		open();
		tap(1);
		assertEquals("track2.mp3", player.getCurrentItem().getUri());
		assertTrue(player.isPlaying());
		assertEquals("Handel tone 2 (C5)", text(R.id.track_title));
		assertEquals("3:20", text(R.id.time_total));
		SeekBar bar = seekBar();
		assertEquals(200000, bar.getMax());
		seek(65000);
		assertEquals(65000, player.getPosition());
		assertEquals(65000, bar.getProgress());
		assertEquals("1:05", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// The current time blinks while paused and stays on while playing.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.next);
		assertEquals("Handel tone 3 (E5)", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuChangeTheOrderAndIndicatorsAndSurviveARestart() throws Exception {
		open();
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(PlayOrder.SHUFFLE, player.getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, player.getRepeatMode());
		restart();
		assertEquals(PlayOrder.SHUFFLE, player.getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
		menu(R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		menu(R.id.repeat_mode_off);
		menu(R.id.shuffle_mode_off);
		assertEquals(RepeatMode.OFF, player.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
	}

	@Test
	public void trackInfoShowsTheTagsAndDescription() throws Exception {
		tag("track1.mp3", "Handel", "Tones", "1749");
		open();
		assertTrackInfo(0, "Handel tone 1 (A4)", "Handel", "Tones", "1749", "One-second test tone, 440 Hz");
		assertTrue(screen.showingTrackInfo);
	}

	@Test
	public void ringtoneNotificationAndAlarmStartTheRingtoneServiceWithTheTrack() throws Exception {
		open();
		assertSetsSounds(2, "track3.mp3");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(contextMenu(0, R.string.audio_context_menu_alarm_sound).isEmpty());
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLiveStreamIsRefusedAsRingtoneAndItsInfoIsItsServerStatus() throws Exception {
		String stream = serve() + ";stream.mp3";
		savePlaylist(-1, new AudioItem(stream, "Radio", "Live", TrackType.STREAM));
		open();
		assertTrue(contextMenu(0, R.string.audio_context_menu_notification_sound).isEmpty());
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		contextMenu(0, R.string.audio_context_menu_track_info);
		assertEquals("Radio\n\nSong", dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void shareSendsTheTrackAsPlainText() throws Exception {
		open();
		assertShares(1, screen.getString(R.string.listening_to, "Handel tone 2 (C5)"));
	}

	@Test
	public void refreshExpandsThePlaylistAgainFromTheAlbum() throws Exception {
		savePlaylist(-1, new AudioItem("track1.mp3", "Only one", "", TrackType.ASSET));
		open();
		assertEquals(Arrays.asList("Only one"), rows());
		menu(R.id.refresh);
		assertEquals(Arrays.asList("Handel tone 1 (A4)", "Handel tone 2 (C5)", "Handel tone 3 (E5)"), rows());
	}

	@Test
	public void goToCurrentTrackScrollsTheListToIt() throws Exception {
		saveLongPlaylist(30);
		open();
		// The first track started when the screen opened; the list is scrolled away from it.
		screen.getListView().setSelection(30);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(30, screen.getListView().getFirstVisiblePosition());
		menu(R.id.goto_current_track);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, screen.getListView().getFirstVisiblePosition());
	}

	@Test
	public void aRemoteTrackQueuedInTheCacheIsDownloadedOnceOnlineAndItsCacheStateFollowsPlayback() throws Exception {
		String url = serve() + "song.mp3";
		savePlaylist(-1, new AudioItem(url, "Remote", "", TrackType.URL));
		// The cache file still holds the track as queued for download.
		CacheItem queued = new CacheItem();
		queued.state = CacheState.QUEUED;
		HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
		items.put(url, queued);
		ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("Audio66956_cache.dat", Context.MODE_PRIVATE));
		out.writeObject(items);
		out.close();
		online(false);
		// The cache file is read once the cache is bound, after the playlist came: the next start sees the entry.
		open();
		restart();
		assertEquals(Arrays.asList("Remote"), rows());
		assertEquals(CacheState.QUEUED, cache.getStatus(url));
		assertFalse(cache.isCached(url));

		online(true);
		restart();
		assertTrue(cache.isCached(url));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFinalPath(url)), new ShadowMediaPlayer.MediaInfo(200000, 0));
		tap(0);
		assertTrue(player.isPlaying());
		assertEquals(CacheState.PLAYING, cache.getStatus(url));
		click(R.id.pause);
		assertEquals(CacheState.PAUSED, cache.getStatus(url));
	}
}
