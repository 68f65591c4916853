/*
 * Shows the track-info dialog for one item using only its title and description. It removes dialog
 * 3, clears pendingItem and infoTask, blanks artist, album, year and stats, resets scroll to the
 * top, sets showingTrackInfo and shows dialog 2.
 */
package quadafen.music.classic;

final class ShowItemInfoTask implements Runnable {
    final Audio66847 activity;
    final AudioItem item;

    ShowItemInfoTask(Audio66847 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
