package quadafen.music.classic;

/** The Beethoven album screen; its two bundled tracks last 100 s. */
public class Audio66847Test extends AlbumScreenTestCase<Audio66847> {
	public Audio66847Test() {
		// Only two titles, as this album bundles two tracks.
		super(Audio66847.class, "Audio66847/playlist_483263_499528_66847", 100000, "Beethoven tone 1 (A4)", "Beethoven tone 2 (C5)");
	}

	@Override
	protected boolean cached(String uri) {
		return screen.isCached(uri);
	}
}
