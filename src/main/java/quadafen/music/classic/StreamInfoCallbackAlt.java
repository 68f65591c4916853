/*
 * Fills Audio66963's track info fields from stream metadata for an item and shows dialog 2. Dialog
 * 3 is removed and pendingTrackInfoItem cleared first. Present metadata yields a combined title
 * and a status text listing online state, listener counts and bitrate. Absent metadata yields the
 * plain item title and an empty status. Shared fields, the showing flag and the task reset all
 * come before showDialog, so the dialog opens with every field set.
 */
package quadafen.music.classic;

final class StreamInfoCallbackAlt implements StreamInfoListener {
    final Audio66963 player;
    final AudioItem item;

    StreamInfoCallbackAlt(Audio66963 audio, AudioItem audioitem) {
        player = audio;
        item = audioitem;
    }

    public final void onMetadataReceived(StreamInfo streaminfo) {
        player.removeDialog(3);
        player.pendingTrackInfoItem = null;
        // Only the exact StreamInfo.empty() instance, or null, counts as no metadata; any other
        // object, even one with equal contents, goes through the full formatting.
        if(streaminfo != null && streaminfo != StreamInfo.empty()) {
            // Lines are joined with the system line separator, \n on Android.
            String s = System.getProperty("line.separator");
            // The song line is added only when non-empty, placed after two separators: item Radio
            // and song Tune give Radio, blank line, Tune. An empty song title leaves just the item
            // title.
            if(streaminfo.getSongTitle().length() > 0) {
                StringBuilder titleBuilder = new StringBuilder();
                titleBuilder.append(item.getTitle());
                titleBuilder.append(s).append(s)
                .append(streaminfo.getSongTitle());
                player.trackInfoTitle = titleBuilder
                        .toString();
            } else {
                player.trackInfoTitle = item.getTitle();
            }
            StringBuilder statusBuilder;
            // A status of 0 picks the offline string; every other value picks online.
            if(streaminfo.getStatus() != 0) {
                statusBuilder = (new StringBuilder())
                        .append(player.getString(R.string.metadata_status_online));
            } else {
                statusBuilder = (new StringBuilder())
                        .append(player.getString(R.string.metadata_status_offline));
            }
            // Five lines are appended in fixed order: status, current and unique listeners, peak,
            // max, then bitrate. Each number is boxed and formatted into its string resource. For
            // example, peak 40 and bitrate 128 fill the peak and bitrate lines with those values.
            player.trackInfoShoutcast = statusBuilder
                    .append(s)
                    .append(player
                            .getString(
                                    R.string.metadata_current_listeners,
                                    new Object[] {
                                            Integer.valueOf(streaminfo
                                                    .getCurrentListeners()),
                                                    Integer.valueOf(streaminfo
                                                            .getUniqueListeners()) }))
                                                            .append(s)
                                                            .append(player
                                                                    .getString(
                                                                            R.string.metadata_peak_listeners,
                                                                            new Object[] { Integer
                                                                                    .valueOf(streaminfo
                                                                                            .getPeakListeners()) }))
                                                                                            .append(s)
                                                                                            .append(player
                                                                                                    .getString(
                                                                                                            R.string.metadata_max_listeners,
                                                                                                            new Object[] { Integer
                                                                                                                    .valueOf(streaminfo
                                                                                                                            .getMaxListeners()) }))
                                                                                                                            .append(s)
                                                                                                                            .append(player
                                                                                                                                    .getString(
                                                                                                                                            R.string.metadata_bitrate,
                                                                                                                                            new Object[] { Integer
                                                                                                                                                    .valueOf(streaminfo
                                                                                                                                                            .getBitrate()) }))
                                                                                                                                                            .toString();
        }else{player.trackInfoTitle = item.getTitle();
        // Without usable metadata the stream block is empty and the title is the item's alone.
        player.trackInfoShoutcast = "";}

        // Artist, album and year stay blank on every path here, and the description is taken from
        // the item.
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoDescription = item.getDescription();
        // The text starts at the top, the dialog is marked showing and the lookup task is
        // forgotten, all before dialog 2 opens.
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.trackInfoTask = null;
        player.showDialog(2);
    }
}
