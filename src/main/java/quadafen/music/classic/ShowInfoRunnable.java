/*
 * Shows the info dialog for an item from its own title and description alone. It removes dialog 3,
 * clears the pending item and task fields, and blanks the artist, album, year and stream fields so
 * nothing from a previous item remains. It then opens dialog 2.
 */
package quadafen.music.classic;

final class ShowInfoRunnable implements Runnable {
    final Audio66957 player;
    final AudioItem item;

    ShowInfoRunnable(Audio66957 audio, AudioItem audioitem) {
        player = audio;
        item = audioitem;
    }

    public final void run() {
        player.removeDialog(3);
        player.pendingItem = null;
        player.playlistTask = null;
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getDescription();
        // A scroll offset of 0 makes the dialog's text start at the top.
        player.trackInfoScrollY = 0;
        player.trackInfoShowing = true;
        player.showDialog(2);
    }
}
