package quadafen.music.classic;

/**
 * Shows the info dialog with only the item's title and detail, no lookup data.
 */
final class ShowItemInfoTask implements Runnable {
    final Audio66850 activity;
    final AudioItem item;

    ShowItemInfoTask(Audio66850 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    public final void run() {
        this.activity.removeDialog(3);
        Audio66850.hideRefreshProgress(this.activity);
        // Info state is cleared before the fields are filled, unlike the lookup handlers which
        // clear it after.
        Audio66850.clearInfoState(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDetail = this.item.getDetail();
        Audio66850.prepareInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
