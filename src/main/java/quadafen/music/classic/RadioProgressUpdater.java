/*
 * Keeps the seek bar and time label in step with the audio service's position. It reschedules
 * itself through seekUpdater each second while playback runs.
 */
package quadafen.music.classic;

final class RadioProgressUpdater implements Runnable {
    final Audio66860 activity;

    RadioProgressUpdater(Audio66860 audio) {
        this.activity = audio;
    }

    public final void run() {
        int position;
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                position = this.activity.audioService.getPosition();
                // For a position of -1, the bar gets -1 as well, but the label reads "0:00" rather
                // than a formatted time.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    Audio66860.updateCurrentTime(this.activity, Audio66860.formatTime(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    Audio66860.updateCurrentTime(this.activity, "0:00");
                }
                // Reposting only while playing means a pause or stop ends the one-second loop
                // until something posts it again.
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000);
                }
            } else {
                Audio66860.refreshPlaybackState();
            }
        }
    }
}
