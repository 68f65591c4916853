/*
 * Runs the shared album-screen tests against the Handel screen. It adds a test that a live stream
 * is refused as a notification sound and that its info shows server metadata. It also extends the
 * remote-track test with playback-driven cache states.
 */
package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The Handel album screen; its three bundled tracks last 200 s. */
public class Audio66956Test extends AlbumScreenTestCase<Audio66956> {
	public Audio66956Test() {
		super(Audio66956.class, "Audio66956/playlist_483263_499528_66956", 200000, "Handel tone 1 (A4)", "Handel tone 2 (C5)", "Handel tone 3 (E5)");
	}

	@Override
	protected boolean cached(String uri) {
		return screen.isCached(uri);
	}

	@Test
	public void aLiveStreamIsRefusedAsRingtoneAndItsInfoIsItsServerStatus() throws Exception {
		String stream = serve() + ";stream.mp3";
		savePlaylist(-1, new AudioItem(stream, "Radio", "Live", TrackType.STREAM));
		open();
		// Choosing notification sound for the stream yields nothing and shows a toast naming the
		// refused use.
		assertTrue(contextMenu(0, R.string.audio_context_menu_notification_sound).isEmpty());
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		contextMenu(0, R.string.audio_context_menu_track_info);
		assertEquals("Radio\n\nSong", dialogText(R.id.title_text));
		// The info dialog must include the server's bitrate line, here for 128.
		assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
	}

	/** Once downloaded, the remote track's cache state follows its playback. */
	@Override
	@Test
	public void remoteTracksInThePlaylistFileShowTheirCacheStateAndDownloadWhenOnline() throws Exception {
		super.remoteTracksInThePlaylistFileShowTheirCacheStateAndDownloadWhenOnline();
		// After the shared download test, tapping the remote row plays it, and the cache marks
		// that URI PLAYING, then PAUSED once pause is clicked.
		tap(0);
		assertTrue(player.isPlaying());
		String url = player.getCurrentItem().getUri();
		assertEquals(CacheState.PLAYING, cache.getStatus(url));
		click(R.id.pause);
		assertEquals(CacheState.PAUSED, cache.getStatus(url));
	}
}
