package quadafen.music.classic;

/**
 * Receives the tags that an asset or file info task read for the track info dialog.
 */
interface TrackInfoListener {
	/** Called on the main thread; info is null when the track could not be read. */
	void onTrackInfo(TrackInfo2 info);
}
