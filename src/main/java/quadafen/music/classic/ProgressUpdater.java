/*
 * Copies the service position into the seek bar and time text, then posts player.seekUpdater again
 * after 1000 ms while the service is playing. Without a seek bar it only syncs playlist state.
 */
package quadafen.music.classic;

final class ProgressUpdater implements Runnable {
    final Audio66821 player;

    ProgressUpdater(Audio66821 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        if (player.audioService == null) {
            return;
        }

        if (player.seekBar == null) {
            Audio66821.syncPlaylistState();
            return;
        }

        int position = player.audioService.getPosition();
        // A position of -1 is still passed to the bar, but the time text shows 0:00 instead of a
        // formatted value.
        if (position != -1) {
            player.seekBar.setProgress(position);
            Audio66821.setCurrentTime(player, Audio66821.formatTime(position));
        } else {
            player.seekBar.setProgress(position);
            Audio66821.setCurrentTime(player, "0:00");
        }

        if (player.audioService.isPlaying()) {
            player.seekBar.postDelayed(player.seekUpdater, 1000);
        }
    }
}
