package quadafen.music.classic;

/**
 * Reads the tags of a track given as a file path or URL and hands them to the screen's callback.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo2> {
	final TrackInfoListener listener;

	FileInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo2 doInBackground(String... uris) {
		// Only the first path or URL is read; any further arguments are ignored.
		return readTags(uris[0]);
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		listener.onTrackInfo(info);
	}
}
