/*
 * Shows dialog 2 for one item without fetched metadata. It closes dialog 3, clears and resets the
 * stored info, then fills the title and details from the item and blanks the rest.
 */
package quadafen.music.classic;

final class ShowTrackInfoTask implements Runnable {
    final Audio66821 player;
    final AudioItem item;

    ShowTrackInfoTask(Audio66821 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audio66821.clearTrackInfo(player);
        Audio66821.resetTrackInfo(player);
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoExtra = item.getDetails();
        // Runs only after every field is set, and before the flag is raised and the dialog is
        // shown.
        Audio66821.prepareTrackInfo(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
