package quadafen.music.classic;

/**
 * Receives the status of a live stream's server for the track info dialog.
 */
interface StreamInfoListener {
	/** Called on the main thread; info is null when the server gave no status. */
	void onMetadataReceived(StreamInfo info);
}
