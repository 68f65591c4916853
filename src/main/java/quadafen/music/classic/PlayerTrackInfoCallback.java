/*
 * Receives the result of a track info lookup and shows it in dialog 2. Artist, album and year come
 * from the result, or are blanked when it is null. Title and description always come from the
 * item, and the shoutcast text is cleared.
 */
package quadafen.music.classic;

final class PlayerTrackInfoCallback implements TrackInfoListener {
    final Audio66934 audio;
    final AudioItem item;

    PlayerTrackInfoCallback(Audio66934 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    public final void onTrackInfo(TrackInfo2 info) {
        // Dialog 3 and the progress display are cleared first, and the task reference only after
        // the fields are set and the dialog content is refreshed.
        this.audio.removeDialog(3);
        this.audio.hideTrackInfoProgress();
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
        this.audio.updateTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.clearTrackInfoTask();
        this.audio.showDialog(2);
    }
}
