package quadafen.music.classic;

/**
 * Shows the track info dialog from the item's own title and genre only, with all other fields
 * empty.
 */
final class TrackInfoDialogShower implements Runnable {
    final PlayerActivity2 audio;
    final AudioItem item;

    TrackInfoDialogShower(final PlayerActivity2 audio2, final AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    public void run() {
        // Dismiss the progress dialog
        audio.removeDialog(3);

        // Clear any previous track info fields
        audio.resetTrackInfoFields();

        // Get track info fields
        audio.clearInfoTask();
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoGenre = item.getGenre();

        audio.prepareTrackInfoDialog();

        // Show the track info window
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
