/*
 * Opens dialog 2 for one item using only its title and description. It closes dialog 3, drops the
 * pending item and info task, blanks artist, album, year and status, and scrolls to the top.
 */
package quadafen.music.classic;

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
        player.pendingInfoItem = null;
        player.infoTask = null;
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getDescription();
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
