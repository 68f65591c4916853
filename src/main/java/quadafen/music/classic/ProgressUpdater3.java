/*
 * Polls the audio service for playback position, moves the seek bar and time label to match, and
 * reposts itself through the activity's seekUpdater.
 */
package quadafen.music.classic;

final class ProgressUpdater3 implements Runnable {
    final Audio66850 activity;

    ProgressUpdater3(Audio66850 audio) {
        this.activity = audio;
    }

    public final void run() {
        int position;
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                position = this.activity.audioService.getPosition();
                // -1 means no position. The bar still receives -1 and the label shows "0:00"
                // instead of a formatted time.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    Audio66850.updateCurrentTime(this.activity, Audio66850.formatTime(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    Audio66850.updateCurrentTime(this.activity, "0:00");
                }
                // The next update is queued one second later only while the service reports
                // playing, so polling ends once playback does.
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000);
                }
            } else {
                Audio66850.refreshPlaybackState();
            }
        }
    }
}
