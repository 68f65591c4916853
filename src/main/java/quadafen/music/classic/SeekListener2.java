/*
 * Seeks the audio service when the user drags the seek bar and shows the dragged time; start and
 * stop of tracking do nothing.
 */
package quadafen.music.classic;

import android.widget.SeekBar;

final class SeekListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio66850 activity;

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    SeekListener2(Audio66850 audio) {
        this.activity = audio;
    }

    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Progress set from code arrives with fromUser false and is ignored, so the progress
        // updater's own setProgress calls do not trigger a seek.
        if (z && this.activity.audioService != null) {
            // The label follows the drag even when isPlayingPlaylist is false, but the seek
            // happens only when it is true.
            if (this.activity.isPlayingPlaylist()) {
                this.activity.audioService.seekTo(i);
            }
            Audio66850.updateCurrentTime(this.activity, Audio66850.formatTime(i));
        }
    }
}
