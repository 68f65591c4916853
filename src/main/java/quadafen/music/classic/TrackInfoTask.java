package quadafen.music.classic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Common type of the track info tasks; a screen keeps the running one and cancels it when the
 * "getting track info" dialog is cancelled, after which its listener is not called.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Reads the tags of a track given as an AssetFileDescriptor, a file path or a URL, and closes
	 * what it opened. Returns null when the track cannot be read.
	 */
	TrackInfo2 readTags(Object track) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (track instanceof AssetFileDescriptor) {
				AssetFileDescriptor descriptor = (AssetFileDescriptor) track;
				retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			} else if (((String) track).contains("://")) {
				retriever.setDataSource((String) track, new HashMap<String, String>());
			} else {
				retriever.setDataSource((String) track);
			}
			TrackInfo2 info = new TrackInfo2(this, (byte) 0);
			info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on success and on failure alike; an asset descriptor is always closed here, so
			// the caller must not use it again.
			try {
				retriever.release();
				// An IOException from close is swallowed, so it cannot replace the result already
				// returned.
				if (track instanceof AssetFileDescriptor)
					((AssetFileDescriptor) track).close();
			} catch (IOException e) {
			}
		}
	}

	/** A tag the track lacks reads as "". */
	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
