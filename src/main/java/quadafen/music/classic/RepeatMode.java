package quadafen.music.classic;

/** Repeat setting of a playlist. */
enum RepeatMode {
	/**
	 * Stored by name in parcels and playlist files.
	 */
	OFF, ONE_TRACK, ALL_TRACKS
}
