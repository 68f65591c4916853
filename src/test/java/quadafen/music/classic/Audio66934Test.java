package quadafen.music.classic;

/** The Tchaikovsky album screen; its two bundled tracks last 2 s. */
public class Audio66934Test extends AlbumScreenTestCase<Audio66934> {
	public Audio66934Test() {
		// Two tracks of 2000 ms each.
		super(Audio66934.class, "Audio66934/playlist_483263_499528_66934", 2000, "Tchaikovsky tone 1 (A4)", "Tchaikovsky tone 2 (C5)");
	}

	@Override
	protected boolean cached(String uri) {
		// Cache hits are reported through isTrackCached.
		return screen.isTrackCached(uri);
	}
}
