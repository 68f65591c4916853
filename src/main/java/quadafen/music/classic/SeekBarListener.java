/*
 * Handles seek bar changes made by the user. It seeks the service only while this activity's
 * playlist is playing, and updates the time label either way.
 */
package quadafen.music.classic;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio66963 audio;

    SeekBarListener(final Audio66963 activity) {
        audio = activity;
    }

    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Programmatic setProgress calls arrive with fromUser false and are ignored, so position
        // refreshes cause no seeks.
        if(fromUser && audio.audioService != null) {
            if(audio.isPlayingThisPlaylist()) {
                audio.audioService.seekTo(progress);
            }

            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
