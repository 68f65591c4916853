/*
 * Listener that, once track info arrives, removes dialog id 3 and resets the activity's fields. It
 * fills title from the item and artist, album and year from the result, and sets genre from the
 * item's description. It then runs the populate and update helpers before showing dialog id 2.
 */
package quadafen.music.classic;

/**
 * Callback for track info return.
 * Populates the metadata dialog with track information.
 */
final class TrackInfoCallback implements TrackInfoListener {

    final Audio66860 activity;
    final AudioItem item;

    TrackInfoCallback(Audio66860 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo2 trackInfo) {
        activity.removeDialog(3);
        Audio66860.resetTrackInfo(activity);
        activity.trackInfoTitle = item.getTitle();
        // A null result gives empty artist, album and year instead of failing.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoGenre = item.getDescription();
        Audio66860.populateTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio66860.updateTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
