/*
 * Fills the Audio66936 track info fields from a fetched TrackInfo2 and the item, then removes
 * dialog 3 and shows dialog 2.
 */
package quadafen.music.classic;

/**
 * Callback for track info retrieval.
 */
final class InfoCallback2 implements TrackInfoListener
{
    final Audio66936 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo2 info)
    {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();

        // A null result still opens the dialog, with artist, album and year blank and only the
        // title and description filled.
        if (info != null)
        {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Reset so the new dialog starts at the top; ScrollRunnable3 scrolls the view to this
        // value.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.currentAsyncTask = null;
        activity.showDialog(2);
    }

    InfoCallback2(final Audio66936 _activity, final AudioItem _item)
    {
        activity = _activity;
        item = _item;
    }
}
