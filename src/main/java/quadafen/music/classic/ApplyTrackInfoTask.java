/*
 * Fills the Audio66954 track-info dialog from the item's title and URL alone, after closing dialog
 * 3 and resetting earlier lookup state. It then marks the dialog open and shows dialog 2.
 */
package quadafen.music.classic;

final class ApplyTrackInfoTask implements Runnable
{
    final Audio66954 activity;
    final AudioItem item;

    ApplyTrackInfoTask(Audio66954 audio66954, AudioItem audioitem)
    {
        activity = audio66954;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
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
