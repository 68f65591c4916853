package quadafen.music.classic;

/** Why the playlist moves on: MANUAL (next pressed) does not repeat one track, COMPLETED does. */
enum TrackAdvanceReason {
	/**
	 * Any new reason must also decide whether repeat-one keeps the track.
	 */
	MANUAL, COMPLETED
}
