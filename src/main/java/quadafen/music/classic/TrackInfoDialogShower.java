package quadafen.music.classic;

/**
 * Shows the track info dialog from the item's own title and genre only, with all other fields
 * empty.
 */
final class TrackInfoDialogShower implements Runnable {
    final Audio66846 audio;
    final AudioItem item;

    TrackInfoDialogShower(final Audio66846 audio2, final AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    public void run() {
        // Dismiss the progress dialog
        audio.removeDialog(3);

        // Clear any previous track info fields
        audio.pendingItem = null;

        // Get track info fields
        audio.infoTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();

        audio.trackInfoScrollY = 0;

        // Show the track info window
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
