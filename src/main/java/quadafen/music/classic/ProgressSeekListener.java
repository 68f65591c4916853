/*
 * Turns user drags of the seek bar into seeks on the playback service and updates the shown time.
 * Progress changes made by code are ignored.
 */
package quadafen.music.classic;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio66847 player;

    ProgressSeekListener(Audio66847 player) {
        this.player = player;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
        if (fromUser && player.audioService != null) {
            // Seeks only when the service is playing this playlist, but the shown time follows the
            // drag either way.
            if (player.isPlayingThisPlaylist()) {
                player.audioService.seekTo(newPosition);
            }
            player.setCurrentTime(TimeFormatter.format(newPosition));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
