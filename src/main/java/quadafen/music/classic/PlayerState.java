package quadafen.music.classic;

/** State of the audio player; the names are stored and parsed with valueOf. */
enum PlayerState {
	/**
	 * Renaming a constant breaks parcels and playlist files that hold the old name.
	 */
	Stopped, Preparing, Playing, Paused
}
