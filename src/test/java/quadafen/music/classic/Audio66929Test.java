package quadafen.music.classic;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The Chopin album screen; its three bundled tracks last 100 s. */
public class Audio66929Test extends AlbumScreenTestCase<Audio66929> {
	public Audio66929Test() {
		super(Audio66929.class, "Audio66929/playlist_483263_499528_66929", 100000, "Chopin tone 1 (A4)", "Chopin tone 2 (C5)", "Chopin tone 3 (E5)");
	}

	@Override
	protected boolean cached(String uri) {
		// Here the cache check is a static method that takes the screen.
		return Audio66929.isCached(screen, uri);
	}

	/** The screen's own seek bar is the one shown. */
	@Override
	@Test
	public void tappingATrackPlaysItWithTitleTimesAndSeekBar() throws Exception {
		super.tappingATrackPlaysItWithTitleTimesAndSeekBar();
		// assertSame: the seek bar shown must be the screen's own field, not just an equal one.
		assertSame(seekBar(), screen.seekBar);
	}
}
