package quadafen.music.classic;

import org.junit.Test;

/** The Schubert album screen; its two bundled tracks last 100 s. */
public class Audio66957Test extends AlbumScreenTestCase<Audio66957> {
	public Audio66957Test() {
		super(Audio66957.class, "Audio66957/playlist_483263_499528_66957", 100000, "Schubert tone 1 (A4)", "Schubert tone 2 (C5)");
	}

	@Override
	protected boolean cached(String uri) {
		return screen.isCached(uri);
	}

	/** A track of the album's list file shows the list's description. */
	@Override
	@Test
	public void trackInfoShowsTitleAlbumArtistYearAndDescription() throws Exception {
		// Only track2 is tagged, and index 1 in assertTrackInfo is that track.
		tag("track2.mp3", "Franz Schubert", "Tones", "1827");
		open();
		// The description comes from the album's list file, not from the tags.
		assertTrackInfo(1, "Schubert tone 2 (C5)", "Franz Schubert", "Tones", "1827", "One-second test tone");
	}
}
