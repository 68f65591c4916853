package quadafen.music.classic;

/**
 * Fills the track info fields from fetched metadata and opens dialog 2 once the result arrives.
 */
final class ShowTrackInfoCallback implements TrackInfoListener {
    final Audio66821 player;
    final AudioItem item;

    ShowTrackInfoCallback(Audio66821 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackInfo2 info) {
        // Dialog 3 is removed before dialog 2 is shown.
        player.removeDialog(3);
        Audio66821.clearTrackInfo(player);
        player.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year left empty.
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
        player.trackInfoExtra = item.getDetails();
        Audio66821.prepareTrackInfo(player);
        // The flag is set before showDialog so code run while the dialog is built sees it as
        // showing.
        player.showingTrackInfo = true;
        Audio66821.resetTrackInfo(player);
        player.showDialog(2);
    }
}
