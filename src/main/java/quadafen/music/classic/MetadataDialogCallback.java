/*
 * Turns stream metadata into the activity's track info fields, then shows dialog 2. It dismisses
 * dialog 3, builds a title and a five-line status block from the StreamInfo, blanks artist, album
 * and year, resets the scroll offset and clears infoTask before showing. Without metadata, only
 * the item title is used.
 */
package quadafen.music.classic;

final class MetadataDialogCallback implements StreamInfoListener {
    final Audio66846 audio;
    final AudioItem item;

    MetadataDialogCallback(final Audio66846 audio2, final AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    // Called with the stream's metadata
    @Override
    public void onMetadataReceived(StreamInfo streamInfo) {
        String nl = System.getProperty("line.separator");

        // Dismiss the progress dialogue
        audio.removeDialog(3);

        // Clear any previous track info fields
        audio.pendingItem = null;

        // Both null and the shared empty instance, compared by reference, count as no metadata.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {

            // Example: item title "Jazz FM" and song "Blue" give "Jazz FM", two line separators,
            // then "Blue".
            if (streamInfo.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.getTitle() + nl + nl + streamInfo.getSongTitle();
            }
            else audio.trackInfoTitle = item.getTitle();

            // Any nonzero status reads as online; the lines are joined with the platform line
            // separator.
            audio.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + nl +
            audio.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + nl +
            audio.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + nl +
            audio.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + nl +
            audio.getString(R.string.metadata_bitrate, streamInfo.getBitrate());

        }
        else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();

        // A zero offset makes the saved scroll position start at the top.
        audio.trackInfoScrollY = 0;

        // Show the track info window
        audio.showingTrackInfo = true;
        audio.infoTask = null;
        audio.showDialog(2);
    }

}
