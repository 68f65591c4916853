/*
 * Runs on the activity to replace dialog 3 with dialog 2. It clears the pending lookup task and
 * item, and fills the track-info fields from the item alone. Artist, album, year and stream fields
 * are blanked and the scroll offset is reset to the top.
 */
package quadafen.music.classic;

/**
 * Fallback when there is no metadata: the dialog shows only the item's title and description.
 */
final class ApplyTrackInfoRunnable implements Runnable
{
    final Audio66956 activity;
    final AudioItem item;

    ApplyTrackInfoRunnable(Audio66956 audio66956, AudioItem audioitem)
    {
        activity = audio66956;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
