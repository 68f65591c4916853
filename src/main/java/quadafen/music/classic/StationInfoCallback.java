/*
 * Receives tag data for an item and fills the Audio66954 track-info fields. Title and URL come
 * from the item. Artist, album and genre come from the TrackInfo2, or are blank when it is null,
 * and details are always blank. It then closes dialog 3, marks the dialog open, refreshes the view
 * and shows dialog 2.
 */
package quadafen.music.classic;

final class StationInfoCallback implements TrackInfoListener
{
    final Audio66954 activity;
    final AudioItem item;

    StationInfoCallback(Audio66954 audio66954, AudioItem audioitem)
    {
        activity = audio66954;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.trackTitle = item.getTitle();
        if(trackinfo2 != null)
        {
            activity.trackArtist = trackinfo2.getArtist();
            activity.trackAlbum = trackinfo2.getAlbum();
            activity.trackGenre = trackinfo2.getGenre();
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackDetails = "";
        activity.trackUrl = item.getUrl();
        activity.prepareTrackInfoDialog();
        activity.dialogOpen = true;
        activity.updateTrackInfoView();
        activity.showDialog(2);
    }
}
