/*
 * Receives fetched track info for one item, closes dialog 3, drops the pending item, fills the
 * player's track-info fields and opens dialog 2.
 */
package quadafen.music.classic;

final class StreamShowTrackInfoCallback implements TrackInfoListener {
    final Audio66822 player;
    final AudioItem item;

    StreamShowTrackInfoCallback(Audio66822 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        player.removeDialog(3);
        player.pendingInfoItem = null;
        player.trackInfoTitle = item.getTitle();

        // A null result still opens the dialog, with empty artist, album and year.
        if (info != null) {
            player.trackInfoArtist = info.getArtist();
            player.trackInfoAlbum = info.getAlbum();
            player.trackInfoYear = info.getYear();
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }

        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getDescription();
        // Each new track's dialog starts scrolled to the top, and the finished info task reference
        // is dropped before showing.
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.infoTask = null;
        player.showDialog(2);
    }
}
