/*
 * Fills the activity's track-info fields from a track metadata result and opens the track-info
 * dialog. The title and description always come from the item. Artist, album and year come from
 * the result when there is one.
 */
package quadafen.music.classic;

// Defines the implementation for a callback to handle receipt
// of track metadata. Outputs metadata when available.
final class TrackInfoCallback2 implements TrackInfoListener
{
    final Audio66929 audio;
    final AudioItem item;

    // Constructor
    TrackInfoCallback2(Audio66929 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        audio.removeDialog(3);

        audio.gettingTrackInfoItem = null;
        audio.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year blank instead of failing.
        if ( info != null )
        {
            audio.trackInfoArtist = info.getArtist();
            audio.trackInfoAlbum = info.getAlbum();
            audio.trackInfoYear = info.getYear();
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The stream text is cleared so values from an earlier stream item do not remain.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Resets the saved offset so the dialog opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.currentTask = null;
        audio.showDialog(2);
    }

}
