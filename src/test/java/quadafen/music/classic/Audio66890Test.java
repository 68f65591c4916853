/*
 * Runs the shared album-screen tests against the Vivaldi screen and adds two tests of its own. One
 * covers repeat mode chosen from the menu. The other covers a remote track whose download was
 * queued in an earlier session. Each test drives the screen through the base class helpers (open,
 * restart, menu, tap, idle), then checks the player, the repeat indicator and the cache status
 * broadcasts.
 */
package quadafen.music.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Vivaldi album screen; its three bundled tracks last 5 s. */
public class Audio66890Test extends AlbumScreenTestCase<Audio66890> {
	public Audio66890Test() {
		// 5000 ms is both the track length and the idle span used below, so one idle call plays a
		// track to its end.
		super(Audio66890.class, "Audio66890/playlist_483263_499528_66890", 5000, "Vivaldi tone 1 (A4)", "Vivaldi tone 2 (C5)", "Vivaldi tone 3 (E5)");
	}

	@Override
	protected boolean cached(String uri) {
		return screen.isCached(uri);
	}

	@Test
	public void repeatFromTheMenuChangesWhatFollowsAndSurvivesARestart() throws Exception {
		open();
		menu(R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		// With repeat-all, tapping the third row and idling one track length wraps playback back
		// to the first track.
		tap(2);
		idle(5000);
		assertEquals("track1.mp3", player.getCurrentItem().getUri());

		// Restarting checks that the repeat mode was kept with the playlist and that the indicator
		// is drawn from it again.
		restart();
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		menu(R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
		// With single-track repeat, the same first track is current again after a full track.
		idle(5000);
		assertEquals("track1.mp3", player.getCurrentItem().getUri());
		menu(R.id.repeat_mode_off);
		// Turning repeat off is checked on the player itself, not only on the indicator.
		assertEquals(RepeatMode.OFF, player.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
	}

	/** A queued remote track streams while offline, and online its cache state runs through the download. */
	@Override
	@Test
	public void remoteTracksInThePlaylistFileShowTheirCacheStateAndDownloadWhenOnline() throws Exception {
		// The remote track plays too.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		String uri = serve() + "song.mp3";
		savePlaylist(-1, new AudioItem(uri, "Remote", "", TrackType.URL));
		// The screen's cache file from an earlier session that ended before the queued download ran.
		queueInCacheFile(cache, uri);
		// While offline, opening must not start the downloader, so the queued track can only
		// stream.
		online(false);
		assertFalse(names(open()).contains("FileDownloader"));
		assertEquals("Remote", rows().get(0));
		assertTrue(player.isStreaming());
		assertEquals(CacheState.QUEUED, cache.getStatus(uri));

		online(true);
		// Broadcasts from the offline part are cleared, so only the restart's status changes are
		// collected below.
		shadowOf(app).clearBroadcastIntents();
		assertTrue(names(restart()).contains("FileDownloader"));
		List<String> states = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (intent.getAction().endsWith("AudioCache.broadcast.STATUS_CHANGE"))
				states.add(intent.getStringExtra("quadafen.music.classic.extra.STATUS"));
		// Once online, the queued track passes through streaming and downloading to downloaded, in
		// exactly this order.
		assertEquals(Arrays.asList("QUEUED", "STREAMING", "DOWNLOADING", "DOWNLOADED"), states);
		assertTrue(cache.isCached(uri));
		assertTrue(cached(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFinalPath(uri)).toPath()));
	}
}
