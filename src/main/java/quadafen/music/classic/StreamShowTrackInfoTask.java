package quadafen.music.classic;

/**
 * Opens dialog 2 with only the title and details filled, resetting before filling the fields.
 */
final class StreamShowTrackInfoTask implements Runnable {
    final Audio66822 player;
    final AudioItem item;

    StreamShowTrackInfoTask(Audio66822 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audio66822.clearTrackInfo(player);
        Audio66822.resetTrackInfo(player);
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoExtra = item.getDetails();
        Audio66822.prepareTrackInfo(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
