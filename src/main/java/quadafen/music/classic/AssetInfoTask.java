package quadafen.music.classic;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled track, opened by the screen with AssetManager.openFd, and hands
 * them to the screen's callback.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo2> {
	final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo2 doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is read, so execute with exactly one.
		return readTags(descriptors[0]);
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		// AsyncTask runs this on the main thread, so the listener may touch views.
		listener.onTrackInfo(info);
	}
}
