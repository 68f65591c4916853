/*
 * Turns stream metadata into the track info fields and shows dialog 2. With usable metadata, the
 * title gets the song title appended and a multi-line status block is built. Otherwise only the
 * item's title is shown and the block stays empty. Artist, album and year are always blanked.
 */
package quadafen.music.classic;

final class PlayerStreamInfoCallback implements StreamInfoListener {
    final Audio66934 audio;
    final AudioItem item;

    PlayerStreamInfoCallback(Audio66934 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    public final void onMetadataReceived(StreamInfo info) {
        this.audio.removeDialog(3);
        this.audio.hideTrackInfoProgress();
        // A null result and the empty StreamInfo are treated alike, as no metadata.
        if(info != null && info != StreamInfo.empty()) {
            // The platform line separator; on Android this is a single newline.
            String separator = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0) {
                // Two separators leave a blank line between the item title and the song: item
                // title Station and song Track give Station, an empty line, then Track.
                this.audio.trackInfoTitle = this.item.getTitle() + separator + separator + info.getSongTitle();
            }
            else {
                this.audio.trackInfoTitle = this.item.getTitle();
            }

            // Five lines joined by the separator with none trailing: online when status is
            // non-zero, otherwise offline; current and unique listeners; peak listeners; max
            // listeners; bitrate.
            this.audio.trackInfoShoutcast = (info.getStatus() != 0
                    ? this.audio.getString(R.string.metadata_status_online)
                    : this.audio.getString(R.string.metadata_status_offline)) + separator
                    + this.audio.getString(R.string.metadata_current_listeners, new Object[] {
                        Integer.valueOf(info.getCurrentListeners()),
                        Integer.valueOf(info.getUniqueListeners())}) + separator
                    + this.audio.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.getPeakListeners()) }) + separator
                    + this.audio.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.getMaxListeners()) }) + separator
                    + this.audio.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.getBitrate()) });
        }
        else {
            this.audio.trackInfoTitle = this.item.getTitle();
            this.audio.trackInfoShoutcast = "";
        }

        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        // Runs after every field is set so the refreshed dialog content matches what dialog 2 will
        // show.
        this.audio.updateTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.clearTrackInfoTask();
        this.audio.showDialog(2);
    }
}
