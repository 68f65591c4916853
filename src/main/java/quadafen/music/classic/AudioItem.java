package quadafen.music.classic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name relative to the playlist folder for assets,
 * else a URL; it is the key of the track in the audio cache.
 */
final class AudioItem implements Parcelable {
	/**
	 * A null uri makes EMPTY the same as no item, itself included.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

	final String uri;
	final String title;
	final String description;
	final TrackType type;
	String album = "";
	String artist = "";
	String year = "";

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** An item that is the same as no other item. */
	static AudioItem empty() {
		return EMPTY;
	}

	static boolean isSameItem(AudioItem a, AudioItem b) {
		// False when either item is null.
		return a != null && a.isSameAs(b);
	}

	boolean isSameAs(AudioItem other) {
		// Uri and type must both match: one name as an asset and as a URL are two tracks.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	String getUri() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	String getAlbum() {
		return album;
	}

	String getArtist() {
		return artist;
	}

	String getYear() {
		return year;
	}

	TrackType getType() {
		return type;
	}

	/** A remote file, which can be downloaded into the cache. */
	boolean isCacheable() {
		return type == TrackType.URL;
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	boolean isShoutcast() {
		return type == TrackType.STREAM;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type travels by name and is read back with valueOf, so renaming a TrackType constant
		// breaks parcels between versions.
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads must follow writeToParcel's order exactly.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
