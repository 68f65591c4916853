package quadafen.music.classic;

/**
 * Shows track info from a lookup result; a null result leaves artist, album and year empty.
 */
final class TrackInfoResultHandler implements TrackInfoListener {
    final Audio66846 audio;
    final AudioItem item;

    TrackInfoResultHandler(final Audio66846 audio2, final AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    // Called with the track info result (may be null)
    @Override
    public void onTrackInfo(TrackInfo2 trackInfo) {
        // Dismiss the progress dialogue
        audio.removeDialog(3);

        // Clear any previous track info fields
        audio.pendingItem = null;

        // The title always comes from the item, never from the lookup result.
        audio.trackInfoTitle = item.getTitle();

        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.getArtist();
            audio.trackInfoAlbum = trackInfo.getAlbum();
            audio.trackInfoYear = trackInfo.getYear();
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();

        audio.trackInfoScrollY = 0;

        // Show the track info window
        audio.showingTrackInfo = true;
        audio.infoTask = null;
        audio.showDialog(2);
    }

}
