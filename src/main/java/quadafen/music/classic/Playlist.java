package quadafen.music.classic;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an album with a cursor (the current index, -1 for none), a play order, a repeat
 * mode and a snapshot of the player state. The id is the album's asset folder.
 */
final class Playlist implements Parcelable {
	public static final Parcelable.Creator CREATOR = new PlaylistCreator();

	final String id;
	final List<AudioItem> tracks;
	String name;
	String description;
	String category;
	String owner;
	long creationTime;
	PlaylistSource source = PlaylistSource.AUTOMATIC;
	PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlayerState playerState = PlayerState.Stopped;
	/**
	 * -1 means no current track.
	 */
	int currentIndex = -1;
	/** The track index at each play position in SHUFFLE order. */
	int[] shuffled;

	/**
	 * The list is kept as given, and shuffled starts as the identity. So SHUFFLE plays in list
	 * order until shuffle() runs.
	 */
	Playlist(String id, List<AudioItem> tracks) {
		this.id = id;
		this.tracks = tracks;
		shuffled = new int[tracks.size()];
		for (int i = 0; i < shuffled.length; i++)
			shuffled[i] = i;
	}

	Playlist(Parcel in, byte unused) {
		this(in.readString(), in.createTypedArrayList(AudioItem.CREATOR));
		name = in.readString();
		description = in.readString();
		category = in.readString();
		owner = in.readString();
		creationTime = in.readLong();
		source = PlaylistSource.valueOf(in.readString());
		playOrder = PlayOrder.valueOf(in.readString());
		repeatMode = RepeatMode.valueOf(in.readString());
		playerState = PlayerState.valueOf(in.readString());
		currentIndex = in.readInt();
		// readIntArray needs the array to have the written length; this() sized it from the track
		// count.
		in.readIntArray(shuffled);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order must match the Parcel constructor exactly.
		out.writeString(id);
		out.writeTypedList(tracks);
		out.writeString(name);
		out.writeString(description);
		out.writeString(category);
		out.writeString(owner);
		out.writeLong(creationTime);
		out.writeString(source.name());
		out.writeString(playOrder.name());
		out.writeString(repeatMode.name());
		out.writeString(playerState.name());
		out.writeInt(currentIndex);
		out.writeIntArray(shuffled);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** True when a track type in the arrays is a playlist that the playlist manager expands. */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		for (String type : context.getResources().getStringArray(typesResId))
			if (TrackType.parse(type) == TrackType.PLAYLIST)
				return true;
		return false;
	}

	/** Called before two playlists are compared; there is nothing to prepare. */
	static void prepare() {
	}

	String getId() {
		return id;
	}

	String getName() {
		return name;
	}

	String getDescription() {
		return description;
	}

	long getCreationTime() {
		return creationTime;
	}

	String getCategory() {
		return category;
	}

	List<AudioItem> getTracks() {
		return tracks;
	}

	int size() {
		return tracks.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	String getItemUri(int index) {
		return isValidIndex(index) ? tracks.get(index).getUri() : null;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++)
			if (tracks.get(i).isSameAs(item))
				return i;
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++)
			if (tracks.get(i).getUri().equals(uri))
				return i;
		return -1;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	PlayOrder getPlayOrder() {
		return playOrder;
	}

	void setPlayOrder(PlayOrder order) {
		playOrder = order;
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	PlayerState getPlayerState() {
		return playerState;
	}

	void setPlayerState(PlayerState state) {
		playerState = state;
	}

	/** Same playlist: the same id. */
	boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even the same object.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same playlist object. */
	boolean isEqualTo(Playlist other) {
		return other == this;
	}

	/** The same tracks in the same play order. */
	boolean hasSameOrder(Playlist other) {
		// Compares in each playlist's play order, so the same tracks in two different shuffles are
		// not the same order.
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < size(); i++)
			if (!tracks.get(trackAt(i)).isSameAs(other.tracks.get(other.trackAt(i))))
				return false;
		return true;
	}

	/** New random order; the current track comes first so that every other track follows it. */
	void shuffle() {
		// Size 4 with current 2: the rest [0,1,3] might shuffle to [3,0,1], which gives [2,3,0,1].
		// With no current track, all indices are shuffled.
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < size(); i++)
			if (i != currentIndex)
				rest.add(i);
		Collections.shuffle(rest);
		if (isValidIndex(currentIndex))
			rest.add(0, currentIndex);
		// rest always holds size() indices, which is shuffled.length as long as the track list has
		// not changed size.
		for (int i = 0; i < shuffled.length; i++)
			shuffled[i] = rest.get(i);
	}

	/**
	 * Moves to the next track in play order. At the end it wraps with ALL_TRACKS, else there is no
	 * current track; ONE_TRACK keeps the track unless the user asked for the next one.
	 */
	void advance(TrackAdvanceReason reason) {
		// ONE_TRACK only holds when a track is current; a manual skip still moves on.
		if (reason != TrackAdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return;
		// With no current track the play position is -1, so playback starts at position 0. From
		// the last of 3 positions, p is 3: it becomes 0 with ALL_TRACKS, otherwise -1.
		int p = playPosition() + 1;
		moveTo(p < size() ? p : (repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1));
	}

	/** Moves to the previous track in play order; before the first it wraps with ALL_TRACKS, else stays on the first. */
	void previous() {
		// With no current track p is -2, so this lands on the last position with ALL_TRACKS and on
		// the first otherwise.
		int p = playPosition() - 1;
		moveTo(p >= 0 ? p : (repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0));
	}

	private int trackAt(int position) {
		// position must be within 0 to size()-1.
		return playOrder == PlayOrder.SHUFFLE ? shuffled[position] : position;
	}

	private int playPosition() {
		for (int p = 0; p < size(); p++)
			if (trackAt(p) == currentIndex)
				return p;
		return -1;
	}

	private void moveTo(int position) {
		// Any position out of range clears the cursor.
		currentIndex = position >= 0 && position < size() ? trackAt(position) : -1;
	}
}
