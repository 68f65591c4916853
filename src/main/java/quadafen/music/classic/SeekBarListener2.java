/*
 * Seeks the playback service as the user drags the seek bar and mirrors the new position in the
 * time text; the touch callbacks are empty.
 */
package quadafen.music.classic;

import android.widget.SeekBar;

/**
 * Seek bar listener for progress changes.
 */
final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {

    final Audio66860 activity;

    SeekBarListener2(Audio66860 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code has fromUser false and is ignored, so updating the bar never
        // seeks.
        if (!fromUser || activity.audioService == null) return;
        // The time text still updates when the service plays another playlist; only the seek is
        // skipped.
        if (activity.isServicePlayingPlaylist()) {
            activity.audioService.seekTo(progress);
        }
        Audio66860.setCurrentTime(activity, Audio66860.formatTime(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
