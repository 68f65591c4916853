/*
 * Moves the seek bar and its time label to the service's playback position. While the service is
 * playing, it reposts the activity's progressUpdater every 1000 ms; with no seek bar, nothing
 * happens.
 */
package quadafen.music.classic;

final class PlayerProgressTicker implements Runnable {
    final Audio66934 audio;

    PlayerProgressTicker(Audio66934 audio) {
        super();
        this.audio = audio;
    }

    public final void run() {
        if(this.audio.audioService != null) {
            if(this.audio.seekBar != null) {
                int position = this.audio.audioService.getPosition();
                if(position != -1) {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    // A position of -1 is still passed to the seek bar, which clamps progress to
                    // its minimum, while the label shows 0:00.
                    this.audio.seekBar.setProgress(position);
                    this.audio.setCurrentTimeText("0:00");
                }

                if(this.audio.audioService.isPlaying()) {
                    this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000L);
                }
            }
            else {
            }
        }
    }
}
