/*
 * Receives stream metadata for a radio item and fills the Audio66956 track-info fields, then shows
 * dialog 2 in place of dialog 3. With usable metadata the title gains the current song and the
 * details list status and listener figures. Otherwise only the item title is used and the details
 * are blank.
 */
package quadafen.music.classic;

final class RadioInfoCallback implements StreamInfoListener
{
    final Audio66956 activity;
    final AudioItem item;

    RadioInfoCallback(Audio66956 audio66956, AudioItem audioitem)
    {
        activity = audio66956;
        item = audioitem;
    }

    @Override
    public final void onMetadataReceived(StreamInfo streaminfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        // Both null and the StreamInfo.empty() instance count as no metadata; the empty check
        // compares references.
        if(streaminfo != null && streaminfo != StreamInfo.empty())
        {
            String s = System.getProperty("line.separator");
            if(streaminfo.getSongTitle().length() > 0)
            {
                // Example: item title "Jazz FM" and song "Blue" give "Jazz FM", an empty line,
                // then "Blue". An empty song title leaves the item title alone.
                activity.trackTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(streaminfo.getSongTitle()).toString();
            } else
            {
                activity.trackTitle = item.getTitle();
            }
            // The details are five lines joined by the system line separator: online when status
            // is nonzero else offline, then current and unique listeners, peak, maximum and
            // bitrate, each from a string resource.
            activity.trackDetails = (new StringBuilder()).append(streaminfo.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)).append(s).append(activity.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streaminfo.getCurrentListeners()), Integer.valueOf(streaminfo.getUniqueListeners())
            })).append(s).append(activity.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streaminfo.getPeakListeners())
            })).append(s).append(activity.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streaminfo.getMaxListeners())
            })).append(s).append(activity.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streaminfo.getBitrate())
            })).toString();
        } else
        {
            activity.trackTitle = item.getTitle();
            activity.trackDetails = "";
        }
        // Stream metadata has no artist, album or genre, so these are always blanked.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackUrl = item.getUrl();
        activity.prepareTrackInfoDialog();
        activity.dialogOpen = true;
        activity.updateTrackInfoView();
        activity.showDialog(2);
    }
}
