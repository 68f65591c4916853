package quadafen.music.classic;

import java.util.Locale;

/**
 * Kind of a track, named in the album's track_types array as asset (bundled file in the playlist
 * folder), url (remote file), stream (live stream) or playlist (an m3u list that is expanded).
 */
enum TrackType {
	ASSET, URL, STREAM, PLAYLIST;

	static TrackType parse(String name) {
		// Trimming and Locale.US casing let " stream " parse on every device locale; an unknown
		// name throws IllegalArgumentException from valueOf.
		return valueOf(name.trim().toUpperCase(Locale.US));
	}

	boolean isLiveStream() {
		return this == STREAM;
	}

	/** A bundled asset: nothing to download or cache. */
	boolean isLocal() {
		return this == ASSET;
	}
}
