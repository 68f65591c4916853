package quadafen.music.classic;

/**
 * Callback for stream info return.
 * Populates the metadata dialog with stream/track metadata.
 */
final class StreamInfoCallback2 implements StreamInfoListener {

    final Audio66890 activity;
    final AudioItem item;

    StreamInfoCallback2(Audio66890 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataReceived(final StreamInfo streamInfo) {
        activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;
        // StreamInfo.empty() is treated like null: only the item title is shown, with empty stream
        // fields.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            // The platform line separator keeps the multi-line text consistent with the rest of
            // the dialog.
            final String lineSep = System.getProperty("line.separator");
            // The stream text is added after a blank line, but only when it is not empty.
            if (streamInfo.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + lineSep + lineSep + streamInfo.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // Status is online when getStatus() is nonzero; the other lines fill the listener, peak, max
            // and bitrate strings in that order.
            activity.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + lineSep + activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + lineSep + activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + lineSep + activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + lineSep + activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.playlistTask = null;
        activity.showDialog(2);
    }
}
