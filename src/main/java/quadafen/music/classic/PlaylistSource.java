package quadafen.music.classic;

/** Where a playlist comes from. */
enum PlaylistSource {
	/**
	 * Stored by name in parcels and playlist files.
	 */
	AUTOMATIC
}
