/*
 * Runnable that shows item-only track info: removes dialog id 3, runs the reset and update
 * helpers, fills title and genre from the item with other fields blank, then populates and shows
 * dialog id 2.
 */
package quadafen.music.classic;

/**
 * Fallback when track info not found — shows basic item info.
 */
final class TrackInfoFallbackTask implements Runnable {

    final Audio66860 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Audio66860 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Audio66860.resetTrackInfo(activity);
        // Unlike TrackInfoCallback, the update helper runs here before any field is filled.
        Audio66860.updateTrackInfoDialog(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoGenre = item.getDescription();
        Audio66860.populateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
