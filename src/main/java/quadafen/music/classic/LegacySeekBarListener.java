/*
 * Turns user drags on the seek bar into seeks on the playback service and updates the time label
 * to match.
 */
package quadafen.music.classic;

import android.widget.SeekBar;

final class LegacySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio66846 audio;

    LegacySeekBarListener(Audio66846 audio) {
        super();
        this.audio = audio;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code, such as by a ticker, has fromUser false and is ignored, so it
        // never triggers a seek.
        if((fromUser) && (this.audio.audioService != null)) {
            if(this.audio.isPlaylistPlaying()) {
                // Seeks only while the playlist is playing; the label below is updated regardless.
                this.audio.audioService.seekTo(progress);
            }

            this.audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
