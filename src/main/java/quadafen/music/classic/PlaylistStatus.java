package quadafen.music.classic;

/** Status of a playlist manager, stored by name in its preferences and broadcasts. */
enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant breaks stored values.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
