package quadafen.music.classic;

/**
 * Status of a live stream's server (Shoutcast statistics); a status of 0 means offline.
 */
final class StreamInfo {
	/**
	 * One shared instance, so empty() is recognised by identity; a new StreamInfo with the same
	 * values is not taken as empty.
	 */
	private static final StreamInfo EMPTY = new StreamInfo("", 0, 0, 0, 0, 0, 0);

	private final String songTitle;
	private final int status;
	private final int currentListeners;
	private final int uniqueListeners;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;

	/**
	 * Status 0 means the server is offline; the listener counts and bitrate are stored as given.
	 */
	StreamInfo(String songTitle, int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate) {
		this.songTitle = songTitle;
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	/** No information; callers compare with ==. */
	static StreamInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}

	int getStatus() {
		return status;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getBitrate() {
		return bitrate;
	}
}
