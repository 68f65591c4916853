package quadafen.music.classic;

/** Order in which a playlist plays its tracks. */
enum PlayOrder {
	/**
	 * Stored by name in parcels and playlist files; renaming a constant breaks saved data.
	 */
	SEQUENTIAL, SHUFFLE
}
