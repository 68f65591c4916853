package quadafen.music.classic;

final class ShowInfoRunnable implements Runnable {
    final Audio66957 player;
    final AudioItem item;

    ShowInfoRunnable(Audio66957 audio, AudioItem audioitem) {
        player = audio;
        item = audioitem;
    }

    /**
     * Fallback when no metadata can be fetched: it shows only the title and genre.
     */
    public final void run() {
        player.removeDialog(3);
        Audio66957.clearInfoTask(player);
        // Here the reset comes before the fields are set, unlike in the callbacks.
        Audio66957.resetTrackInfoState(player);
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoGenre = item.getGenre();
        Audio66957.prepareTrackInfoDialog(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
