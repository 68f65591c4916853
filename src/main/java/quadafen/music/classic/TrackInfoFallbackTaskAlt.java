/*
 * Runnable that shows item-only track info: removes dialog id 3, clears pending item and task,
 * sets title and description from the item, blanks the rest, zeroes scroll and shows dialog id 2.
 */
package quadafen.music.classic;

/**
 * Fallback when track info not found — shows basic item info.
 */
final class TrackInfoFallbackTaskAlt implements Runnable {

    final Audio66890 activity;
    final AudioItem item;

    TrackInfoFallbackTaskAlt(Audio66890 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;
        activity.playlistTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Zero makes ScrollToPositionTaskAlt scroll the dialog to its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
