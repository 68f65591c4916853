/*
 * Receives fetched track info for one item, closes dialog 3, fills the player's track-info fields
 * from the result and the item, and opens dialog 2.
 */
package quadafen.music.classic;

final class ShowTrackInfoCallback implements TrackInfoListener {
    final Audio66956 player;
    final AudioItem item;

    ShowTrackInfoCallback(Audio66956 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        player.removeDialog(3);
        player.trackInfoItem = null;
        player.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with empty artist, album and year and only the
        // item's title and description.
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
        // Each new track's dialog starts scrolled to the top.
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.trackInfoTask = null;
        player.showDialog(2);
    }
}
