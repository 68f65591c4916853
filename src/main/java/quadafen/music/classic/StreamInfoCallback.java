/*
 * Builds the stream info dialog from received metadata. It closes dialog 3, sets the title and a
 * multi-line status block, blanks the per-track fields, resets the scroll and opens dialog 2.
 */
package quadafen.music.classic;

final class StreamInfoCallback implements StreamInfoListener {
    final Audio66822 player;
    final AudioItem item;

    StreamInfoCallback(Audio66822 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(StreamInfo streamInfo) {
        player.removeDialog(3);
        player.pendingInfoItem = null;
        
        // A null result, or the very StreamInfo.empty() instance, gives just the item title and an
        // empty status block.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            player.trackInfoTitle = item.getTitle();
            player.trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line: the item title,
            // two line separators, then the song title.
            if (streamInfo.getSongTitle().length() > 0) {
                player.trackInfoTitle = item.getTitle() + newline + newline + streamInfo.getSongTitle();
            } else {
                player.trackInfoTitle = item.getTitle();
            }
            
            // Five lines joined by the platform line separator: online or offline (any nonzero
            // status counts as online), current and unique listeners, peak listeners, maximum
            // listeners, and bitrate.
            player.trackInfoShoutcast = (new StringBuilder())
                    .append(streamInfo.getStatus() != 0 ? player.getString(R.string.metadata_status_online) : player.getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(player.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()))
                    .append(newline)
                    .append(player.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()))
                    .append(newline)
                    .append(player.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()))
                    .append(newline)
                    .append(player.getString(R.string.metadata_bitrate, streamInfo.getBitrate()))
                    .toString();
        }
        
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoDescription = item.getDescription();
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.infoTask = null;
        player.showDialog(2);
    }
}
