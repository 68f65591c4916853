/*
 * Checks Playlist's navigation and identity rules under Robolectric. Each test builds its own
 * playlists of asset tracks, moves the current index with advance and previous under different
 * repeat modes and play orders, and compares copies made through a Parcel, so nothing carries over
 * between tests.
 */
package quadafen.music.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of Playlist as the album screens and the audio service use them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Track i gets path "t" + i + ".mp3" and title "T" + i, so size 3 yields t0.mp3, t1.mp3 and
	 * t2.mp3.
	 */
	private static Playlist list(String id, int size) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < size; i++)
			items.add(new AudioItem("t" + i + ".mp3", "T" + i, "", TrackType.ASSET));
		return new Playlist(id, items);
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndReachesEveryOther() {
		Playlist p = list("a", 6);
		p.setCurrentIndex(3);
		p.setPlayOrder(PlayOrder.SHUFFLE);
		// The play order is set before shuffle, and the current track must keep index 3 after it.
		p.shuffle();
		assertEquals(3, p.getCurrentIndex());
		Set<Integer> played = new HashSet<Integer>();
		// Manual advances continue until the index becomes -1, the end of the order. With 6 tracks
		// and index 3 current, the other 5 are collected, and track 3 must not come up again.
		for (p.advance(TrackAdvanceReason.MANUAL); p.getCurrentIndex() != -1; p.advance(TrackAdvanceReason.MANUAL))
			played.add(p.getCurrentIndex());
		assertEquals(5, played.size());
		assertFalse(played.contains(3));
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist p = list("a", 3);
		p.setCurrentIndex(2);
		// With the default repeat mode, advancing from the last of three tracks gives -1, and
		// previous from index 0 stays at 0.
		p.advance(TrackAdvanceReason.MANUAL);
		assertEquals(-1, p.getCurrentIndex());
		p.setCurrentIndex(0);
		p.previous();
		assertEquals(0, p.getCurrentIndex());

		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		p.previous();
		// ALL_TRACKS wraps in both directions: previous from 0 goes to 2, and advance from 2 goes
		// back to 0.
		assertEquals(2, p.getCurrentIndex());
		p.advance(TrackAdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());

		p.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK repeats only on COMPLETED. A MANUAL advance still moves from 0 to 1.
		p.advance(TrackAdvanceReason.COMPLETED);
		assertEquals(0, p.getCurrentIndex());
		p.advance(TrackAdvanceReason.MANUAL);
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void samePlaylistIsTheIdAndSameOrderIsTheTracksInPlayOrder() {
		Playlist p = list("a", 2);
		Parcel parcel = Parcel.obtain();
		p.writeToParcel(parcel, 0);
		// Rewinding to position 0 lets the creator read the written data from the start.
		parcel.setDataPosition(0);
		Playlist copy = (Playlist) Playlist.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSamePlaylist(p));
		// The parcelled copy counts as the same playlist with the same order, yet isEqualTo is
		// expected to report false.
		assertFalse(copy.isEqualTo(p));
		assertTrue(copy.hasSameOrder(p));
		// Equal tracks under a different id are not the same playlist.
		assertFalse(list("b", 2).isSamePlaylist(p));

		// With the second track current, shuffling two tracks plays it first.
		copy.setCurrentIndex(1);
		copy.setPlayOrder(PlayOrder.SHUFFLE);
		copy.shuffle();
		assertFalse(copy.hasSameOrder(p));
		// The copy's order now differs from p's, but indexOf still reports list position 1 for
		// that track, not its place in the play order.
		assertEquals(1, copy.indexOf(p.getItem(1)));
		assertFalse(AudioItem.isSameItem(p.getItem(0), AudioItem.empty()));
	}
}
