/*
 * Fills a PlayerActivityAlt's track info fields from stream metadata and shows dialog 2. Field
 * reset, dialog preparation and task clearing go through activity methods. The genre comes from
 * the item. resetTrackInfoFields runs before any field is set, so the new values are not wiped.
 */
package quadafen.music.classic;

final class MetadataDialogCallbackAlt implements StreamInfoListener {

	final PlayerActivityAlt audio;
	final AudioItem item;

	MetadataDialogCallbackAlt(PlayerActivityAlt audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see quadafen.music.classic.StreamInfoListener#onMetadataReceived(quadafen.music.classic.StreamInfo)
	 */
	@Override
	public void onMetadataReceived(StreamInfo metadata) {
		String nl = System.getProperty("line.separator");

		// Dismiss the progress dialogue
		audio.removeDialog(3);

		// Clear any previous track info fields
		audio.resetTrackInfoFields();

		// Null or the shared empty StreamInfo leads to the else branch, which keeps only the item
		// title and an empty status block.
		if (metadata != null && metadata != StreamInfo.empty()) {

			if (metadata.getSongTitle().length() > 0) {
				audio.trackInfoTitle = item.getTitle() + nl + nl + metadata.getSongTitle();
			}
			else {
				audio.trackInfoTitle = item.getTitle();
			}

			audio.trackInfoShoutcast = ((metadata.getStatus() != 0) ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + nl
				+ audio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + nl
				+ audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + nl
				+ audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + nl
				+ audio.getString(R.string.metadata_bitrate, metadata.getBitrate());

		}
		else {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}

		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoGenre = item.getGenre();

		// Called after every field is assigned and before showDialog.
		audio.prepareTrackInfoDialog();

		// Show the track info window
		audio.showingTrackInfo = true;
		audio.clearInfoTask();
		audio.showDialog(2);
	}

}
