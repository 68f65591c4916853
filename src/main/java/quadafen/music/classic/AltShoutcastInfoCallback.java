/*
 * Fills the activity's track-info fields from a stream metadata result and then opens the
 * track-info dialog. It is called with the metadata for one stream item, or with null or the
 * shared empty result. Either way it clears the old values through clearTrackInfo, sets the title
 * and stream text, blanks artist, album and year, takes the genre from the item, and then
 * refreshes, prepares and shows the dialog in that order.
 */
package quadafen.music.classic;

// This class defines the implementation for the callback
// to handle receipt of stream metadata. It outputs
// metadata when it is available, and creates a dialog
// to show the metadata.
final class AltShoutcastInfoCallback implements StreamInfoListener
{
    final Audio66931 audio;
    final AudioItem item;

    // Constructor
    AltShoutcastInfoCallback(Audio66931 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(StreamInfo info)
    {
        // Dialog 3 is removed before any field is written, so it is gone whether or not metadata
        // arrived.
        audio.removeDialog(3);

        Audio66931.clearTrackInfo(audio);
        // Compared by reference, so only the shared empty instance counts as no data, plus null.
        if ( info != null && info != StreamInfo.empty() )
        {
            final String crlf = System.getProperty("line.separator");

            // For an item titled "A" with song "B", the title becomes "A", a blank line, then "B".
            if ( info.getSongTitle().length() > 0 )
                audio.trackInfoTitle = item.getTitle() + crlf + crlf + info.getSongTitle();
            else
                audio.trackInfoTitle = item.getTitle();
            // A status of zero picks the offline string and any other value picks online.
            audio.trackInfoShoutcast =
                    (info.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + crlf +
                    audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + crlf +
                    audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + crlf +
                    audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + crlf +
                    audio.getString(R.string.metadata_bitrate, info.getBitrate());
        }
        else
        {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoGenre = item.getGenre();
        // The display is refreshed and the dialog prepared before showDialog(2), so it opens with
        // the new values.
        Audio66931.refreshTrackInfoDisplay(audio);
        audio.showingTrackInfo = true;
        Audio66931.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
