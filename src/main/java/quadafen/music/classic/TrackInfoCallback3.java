/*
 * Handles a finished track info lookup. It removes dialog 3, clears pendingItem, copies artist,
 * album and year from the result or blanks them when the result is null, empties the stream field,
 * and opens dialog 2 at scroll 0.
 */
package quadafen.music.classic;

final class TrackInfoCallback3 implements TrackInfoListener {
    final Audio66957 player;
    final AudioItem item;

    TrackInfoCallback3(Audio66957 audio, AudioItem audioitem) {
        player = audio;
        item = audioitem;
    }

    public final void onTrackInfo(TrackInfo2 trackinfo) {
        player.removeDialog(3);
        player.pendingItem = null;
        player.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with only the title and description filled.
        if(trackinfo != null) {
            player.trackInfoArtist = trackinfo.getArtist();
            player.trackInfoAlbum = trackinfo.getAlbum();
            player.trackInfoYear = trackinfo.getYear();
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getDescription();
        player.trackInfoScrollY = 0;
        player.trackInfoShowing = true;
        // playlistTask is cleared before showDialog, so a later cancel of the dialog finds no task
        // to cancel.
        player.playlistTask = null;
        player.showDialog(2);
    }
}
