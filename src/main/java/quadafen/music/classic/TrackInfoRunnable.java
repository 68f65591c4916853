/*
 * Opens the track-info dialog without fetching metadata. It removes dialog 3, clears the pending
 * item and task, and fills the fields only from the item itself.
 */
package quadafen.music.classic;

final class TrackInfoRunnable implements Runnable
{
    final Audio66929 audio;
    final AudioItem item;

    // Constructor
    TrackInfoRunnable(Audio66929 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Remove the loading dialog
        audio.removeDialog(3);

        // Prepare to show track metadata
        audio.gettingTrackInfoItem = null;
        audio.currentTask = null;

        // Only the title and description come from the item. Artist, album, year and stream text
        // are blanked so that values from an earlier item do not remain.
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Resets the saved offset so the dialog opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        // Launch the track info dialog
        audio.showDialog(2);
    }
}
