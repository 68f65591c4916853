/*
 * Receives stream metadata for an item and fills the player's track info fields, then opens dialog
 * 2. It first removes dialog 3 and clears pendingItem. With metadata, it builds a title that
 * includes the song line and a five-line status block from string resources. Without metadata, it
 * falls back to the item title and an empty status. The fields common to both paths are set
 * afterwards, and showDialog runs only after every field is assigned.
 */
package quadafen.music.classic;

final class StreamInfoCallback3 implements StreamInfoListener {
    final Audio66957 player;
    final AudioItem item;

    StreamInfoCallback3(Audio66957 audio, AudioItem audioitem) {
        player = audio;
        item = audioitem;
    }

    public final void onMetadataReceived(StreamInfo streaminfo) {
        player.removeDialog(3);
        player.pendingItem = null;
        // StreamInfo.empty() is compared by identity, so only that exact instance counts as no
        // metadata; an equal but different object takes the full path.
        if(streaminfo != null && streaminfo != StreamInfo.empty()) {
            // The system line separator joins the parts, which is \n on Android.
            String s = System.getProperty("line.separator");
            // A non-empty song title goes two separators below the item title, leaving a blank
            // line: title Radio and song Tune give Radio, an empty line, then Tune.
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
            // Any non-zero status selects the online text; only 0 selects offline.
            if(streaminfo.getStatus() != 0) {
                statusBuilder = (new StringBuilder())
                        .append(player.getString(R.string.metadata_status_online));
            } else {
                statusBuilder = (new StringBuilder())
                        .append(player.getString(R.string.metadata_status_offline));
            }
            // The block has five lines: status, current and unique listeners, peak listeners, max
            // listeners and bitrate. Each count is boxed and substituted into its format string by
            // getString. For example, status 1 with current 12 and unique 10 yields the online
            // text, then the current-listeners line filled with 12 and 10.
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
        // With null or empty metadata the title is the item's own and the stream block stays
        // empty.
        player.trackInfoShoutcast = "";}

        // Artist, album and year are blank on both paths, and the description always comes from
        // the item.
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoDescription = item.getDescription();
        // The scroll is reset to the top and the showing flag set before the dialog opens.
        // playlistTask is cleared so a later cancel of the dialog finds no task to cancel.
        player.trackInfoScrollY = 0;
        player.trackInfoShowing = true;
        player.playlistTask = null;
        player.showDialog(2);
    }
}
