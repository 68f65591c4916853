/*
 * Fills the activity's track-info fields from a TrackInfo2 result for one item and shows dialog 2.
 * Before that it removes dialog 3 and clears pendingItem and infoTask. The title always comes from
 * the item, not the result, and stream stats are blanked.
 */
package quadafen.music.classic;

final class TrackInfoResultHandler2 implements TrackInfoListener {
    final Audio66847 activity;
    final AudioItem item;

    TrackInfoResultHandler2(Audio66847 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result leaves artist, album and year empty rather than keeping earlier values; a
        // non-null one copies its fields as returned.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.getArtist();
            this.activity.trackInfoAlbum = trackInfo.getAlbum();
            this.activity.trackInfoYear = trackInfo.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.infoTask = null;
        this.activity.showDialog(2);
    }
}
