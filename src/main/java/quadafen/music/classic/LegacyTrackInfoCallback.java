/*
 * Receives the result of a track info lookup and shows it in dialog 2. Artist, album and year come
 * from the result, or are blanked when it is null. Title and description always come from the
 * item. The shoutcast text and scroll position are reset, and the task reference is cleared.
 */
package quadafen.music.classic;

final class LegacyTrackInfoCallback implements TrackInfoListener {
    final Audio66963 audio;
    final AudioItem item;

    LegacyTrackInfoCallback(Audio66963 audio, AudioItem refreshedItem) {
        this.audio = audio;
        this.item = refreshedItem;
    }

    public final void onTrackInfo(TrackInfo2 info) {
        // Dialog 3 goes first and the pending item is cleared so a new lookup can start once this
        // one is shown.
        this.audio.removeDialog(3);
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        if(info != null) {
            this.audio.trackInfoArtist = info.getArtist();
            this.audio.trackInfoAlbum = info.getAlbum();
            this.audio.trackInfoYear = info.getYear();
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoTask = null;
        this.audio.showDialog(2);
    }
}
