/*
 * Runnable that fills the activity's track info fields from the item alone and shows dialog 2.
 * Artist, album, year and shoutcast text are left blank, and the scroll position is reset to the
 * top.
 */
package quadafen.music.classic;

final class LegacyOfflineInfoUpdater implements Runnable {
    final Audio66963 audio;
    final AudioItem item;

    LegacyOfflineInfoUpdater(Audio66963 audio, AudioItem refreshedItem) {
        this.audio = audio;
        this.item = refreshedItem;
    }

    public final void run() {
        // Dialog 3 is removed and the task references are cleared before dialog 2 is shown, so a
        // later request is not treated as still pending.
        this.audio.removeDialog(3);
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
