package quadafen.music.classic;

/** The Brahms album screen; its three bundled tracks last 100 s. */
public class Audio66963Test extends AlbumScreenTestCase<Audio66963> {
	public Audio66963Test() {
		super(Audio66963.class, "Audio66963/playlist_483263_499528_66963", 100000, "Brahms tone 1 (A4)", "Brahms tone 2 (C5)", "Brahms tone 3 (E5)");
	}

	@Override
	protected boolean cached(String uri) {
		return screen.isTrackCached(uri);
	}
}
