/*
 * Runs the shared album-screen tests against the Bach screen, passing its playlist folder, a 60000
 * ms track length and three titles, and answers the cached check through the screen's download
 * flag.
 */
package quadafen.music.classic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The Bach album screen; its three bundled tracks last 60 s. */
public class Audio66822Test extends AlbumScreenTestCase<Audio66822> {
	public Audio66822Test() {
		super(Audio66822.class, "Audio66822/playlist_483263_499528_66822", 60000, "Bach tone 1 (A4)", "Bach tone 2 (C5)", "Bach tone 3 (E5)");
	}

	@Override
	protected boolean cached(String uri) {
		return screen.isDownloaded(uri);
	}

	@Override
	@Test
	public void opensWithTheAlbumExpandedSavedAndLoadedOnTheNextStartAndPlaysTheFirstTrack() throws Exception {
		super.opensWithTheAlbumExpandedSavedAndLoadedOnTheNextStartAndPlaysTheFirstTrack();
		// Beyond the shared checks, opening must leave the playlist manager's status at SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio66822_PlaylistManager.getStatus(app));
	}
}
