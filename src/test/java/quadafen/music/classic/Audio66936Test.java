package quadafen.music.classic;

import android.content.Intent;

import java.util.List;

/** The Debussy album screen; its three bundled tracks last 5 s. */
public class Audio66936Test extends AlbumScreenTestCase<Audio66936> {
	public Audio66936Test() {
		super(Audio66936.class, "Audio66936/playlist_483263_499528_66936", 5000, "Debussy tone 1 (A4)", "Debussy tone 2 (C5)", "Debussy tone 3 (E5)");
	}

	@Override
	protected boolean cached(String uri) {
		return screen.isCached(uri);
	}

	/** The screen binds a fresh player each time it opens. */
	@Override
	protected List<Intent> open() throws Exception {
		// bindPlayer runs before super.open, so a fresh player is ready whenever the screen opens
		// and binds.
		bindPlayer();
		return super.open();
	}
}
