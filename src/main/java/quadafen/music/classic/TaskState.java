package quadafen.music.classic;

/** State of a playlist file or expander task. */
enum TaskState {
	/**
	 * values() and the ordinals follow this order, so reordering the constants changes them.
	 */
	PENDING, RUNNING, FINISHED, CANCELLED, FAILED
}
