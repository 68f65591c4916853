/*
 * Opens the track info dialog for an item without fetched details. It removes dialog 3, clears the
 * pending task and item, fills only the title and description, and shows dialog 2.
 */
package quadafen.music.classic;

/**
 * Runnable for showing track info dialog.
 */
final class InfoDialogRunnable implements Runnable
{
    final Audio66936 activity;
    final AudioItem item;

    InfoDialogRunnable(final Audio66936 _activity, final AudioItem _item)
    {
        activity = _activity;
        item = _item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.currentAsyncTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Zero puts the dialog's scroll at the top for this item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
