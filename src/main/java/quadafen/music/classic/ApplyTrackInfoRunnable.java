package quadafen.music.classic;

/**
 * Fallback when there is no metadata: the dialog shows only the item's title and URL.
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
        activity.clearTrackInfoState();
        // The view is updated before the fields are set, unlike the callback path.
        activity.updateTrackInfoView();
        activity.trackTitle = item.getTitle();
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackDetails = "";
        activity.trackUrl = item.getUrl();
        activity.prepareTrackInfoDialog();
        activity.dialogOpen = true;
        activity.showDialog(2);
    }
}
