/*
 * Copies the service position into the seek bar and time text, then posts player.seekUpdater again
 * after 1000 ms while the service is playing.
 */
package quadafen.music.classic;

final class StreamProgressUpdater implements Runnable {
    final Audio66822 player;

    StreamProgressUpdater(Audio66822 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        if (player.audioService == null) {
            return;
        }

        // A missing seek bar simply ends the run without reposting.
        if (player.seekBar == null) {
            return;
        }

        int position = player.audioService.getPosition();
        // A position of -1 is still passed to the bar, while the text shows 0:00.
        if (position != -1) {
            player.seekBar.setProgress(position);
            player.setCurrentTime(TimeFormatter.format(position));
        } else {
            player.seekBar.setProgress(position);
            player.setCurrentTime("0:00");
        }

        if (player.audioService.isPlaying()) {
            player.seekBar.postDelayed(player.seekUpdater, 1000);
        }
    }
}
