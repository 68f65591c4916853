/*
 * Turns stream metadata for an item into Audio66954 track info fields, then removes dialog 3 and
 * shows dialog 2. When a song title is present it is appended to the item title. The Shoutcast
 * text is a five-line summary of status, listeners and bitrate built from string resources.
 * Artist, album and year are blank, and the genre comes from the item.
 */
package quadafen.music.classic;

/**
 * Callback for stream metadata retrieval.
 */
final class MetadataCallbackV2 implements StreamInfoListener
{
    final Audio66954 activity;
    final AudioItem item;

    MetadataCallbackV2(final Audio66954 _activity, final AudioItem _item)
    {
        activity = _activity;
        item = _item;
    }

    @Override
    public final void onMetadataReceived(final StreamInfo streamInfo)
    {
        activity.removeDialog(3);
        // clearTrackInfo runs before any field is written, so it cannot wipe the values set below.
        activity.clearTrackInfo();

        // Null and the shared StreamInfo.empty() value both mean no metadata, so only the item
        // title is shown.
        if ((streamInfo == null) || (streamInfo == StreamInfo.empty()))
        {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        else
        {
            // The platform line separator joins both the title parts and the summary lines; for
            // example, Radio with song Song becomes Radio, a blank line, Song.
            final String eol = System.getProperty("line.separator");

            if (streamInfo.getSongTitle().length() > 0)
            {
                activity.trackInfoTitle = item.getTitle() + eol + eol + streamInfo.getSongTitle();
            }
            else
            {
                activity.trackInfoTitle = item.getTitle();
            }

            // Any nonzero status reads as online. The listeners line carries current and unique
            // counts, and the bitrate line has no trailing separator.
            activity.trackInfoShoutcast = new StringBuilder()
                .append((streamInfo.getStatus() != 0) ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)).append(eol)
                .append(activity.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners()))).append(eol)
                .append(activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.getPeakListeners()))).append(eol)
                .append(activity.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.getMaxListeners()))).append(eol)
                .append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.getBitrate())))
                .toString();

        }

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoGenre = item.getGenre();
        // applyTrackInfo runs only after every field is set, and showingTrackInfo is set before
        // the view refresh and the dialog.
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoView();
        activity.showDialog(2);
    }
}
