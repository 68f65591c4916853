/*
 * Runnable that fills the activity's track info fields from the item alone and shows dialog 2.
 * Artist, album, year and shoutcast text are left blank.
 */
package quadafen.music.classic;

final class PlayerOfflineInfoUpdater implements Runnable {
    final Audio66934 audio;
    final AudioItem item;

    PlayerOfflineInfoUpdater(Audio66934 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    public final void run() {
        this.audio.removeDialog(3);
        this.audio.hideTrackInfoProgress();
        this.audio.clearTrackInfoTask();
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        // Called after all fields are set, so the dialog content is refreshed with the new values
        // before dialog 2 is shown.
        this.audio.updateTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
