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
        activity.clearTrackInfo();
        // Unlike the callbacks, the view is refreshed before the fields are set.
        activity.refreshTrackInfoView();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoGenre = item.getGenre();
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
