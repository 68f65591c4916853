package quadafen.music.classic;

/** The Mozart album screen; its three bundled tracks last 100 s. */
public class Audio66846Test extends AlbumScreenTestCase<Audio66846> {
	public Audio66846Test() {
		// Three tracks of 100000 ms each, titles in playlist order.
		super(Audio66846.class, "Audio66846/playlist_483263_499528_66846", 100000, "Mozart tone 1 (A4)", "Mozart tone 2 (C5)", "Mozart tone 3 (E5)");
	}

	@Override
	protected boolean cached(String uri) {
		return screen.isCached(uri);
	}
}
