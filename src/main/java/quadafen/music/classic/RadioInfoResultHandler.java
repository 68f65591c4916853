/*
 * Turns stream metadata for one item into the activity's track-info fields and opens dialog 2. It
 * first removes dialog 3 and drops trackInfoItem, and it clears trackInfoTask just before showing.
 * A song title is appended under the item title after a blank line. A stats block reports online
 * status, listeners, peak, max and bitrate. With no metadata only the item's title and description
 * are shown.
 */
package quadafen.music.classic;

final class RadioInfoResultHandler implements StreamInfoListener {
    final Audio66956 activity;
    final AudioItem item;

    RadioInfoResultHandler(Audio66956 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    public final void onMetadataReceived(StreamInfo streamInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoItem = null;
        // Identity comparison: only the exact StreamInfo.empty() instance, or null, takes the
        // no-metadata path.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        } else {
            // A doubled platform line separator puts a blank line between item title and song
            // title.
            String lineSeparator = System.getProperty("line.separator");
            // When the song title is empty, the item's own title is used unchanged.
            if (streamInfo.getSongTitle().length() > 0) {
                StringBuilder title = new StringBuilder();
                title.append(this.item.getTitle());
                title.append(lineSeparator);
                title.append(lineSeparator);
                title.append(streamInfo.getSongTitle());
                this.activity.trackInfoTitle = title.toString();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }
            StringBuilder stats = new StringBuilder();
            // A zero status shows the offline string; every other value shows online.
            stats.append(streamInfo.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline));
            stats.append(lineSeparator);
            // Current and unique listeners go into one line; each later figure gets its own line.
            stats.append(this.activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())}));
            stats.append(lineSeparator);
            stats.append(this.activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.getPeakListeners())}));
            stats.append(lineSeparator);
            stats.append(this.activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.getMaxListeners())}));
            stats.append(lineSeparator);
            stats.append(this.activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.getBitrate())}));
            this.activity.trackInfoShoutcast = stats.toString();
        }
        // Artist, album and year are always emptied and scroll resets to 0, so nothing from a
        // previous dialog remains.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoTask = null;
        this.activity.showDialog(2);
    }
}
