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
    public void onStreamInfo(final StreamInfo streamInfo) {
        activity.removeDialog(3);
        Audio66890.resetTrackInfo(activity);
        // StreamInfo.a() is treated like null: only the item title is shown, with empty stream
        // fields.
        if (streamInfo == null || streamInfo == StreamInfo.a()) {
            activity.trackInfoTitle = item.c();
            activity.trackInfoShoutcast = "";
        } else {
            // The platform line separator keeps the multi-line text consistent with the rest of
            // the dialog.
            final String lineSep = System.getProperty("line.separator");
            // The stream text is added after a blank line, but only when it is not empty.
            if (streamInfo.h().length() > 0) {
                activity.trackInfoTitle = item.c() + lineSep + lineSep + streamInfo.h();
            } else {
                activity.trackInfoTitle = item.c();
            }
            // Status is online when c() is nonzero; the other lines fill the listener, peak, max
            // and bitrate strings in that order.
            activity.trackInfoShoutcast = (streamInfo.c() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + lineSep + activity.getString(R.string.metadata_current_listeners, streamInfo.b(), streamInfo.f()) + lineSep + activity.getString(R.string.metadata_peak_listeners, streamInfo.d()) + lineSep + activity.getString(R.string.metadata_max_listeners, streamInfo.e()) + lineSep + activity.getString(R.string.metadata_bitrate, streamInfo.g());
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoGenre = item.d();
        Audio66890.populateTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio66890.updateTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
