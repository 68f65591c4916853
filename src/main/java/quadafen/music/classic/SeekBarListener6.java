/*
 * Turns user drags on the seek bar into seeks. Changes not made by the user are ignored. A user
 * change updates the time label whenever a service exists, but seeks the service only when it is
 * playing the current playlist.
 */
package quadafen.music.classic;

import android.widget.SeekBar;

final class SeekBarListener6
implements android.widget.SeekBar.OnSeekBarChangeListener{
    final Audio66957 player;

    SeekBarListener6(Audio66957 audio) {
        player = audio;
    }

    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser) {
        if(fromUser)
            if(player.audioService != null) {
                // When another playlist is playing, the label still follows the thumb but playback
                // is not moved.
                if(player.isPlayingCurrentPlaylist()) {
                    player.audioService.seekTo(i);
                }
                player.setCurrentTime(TimeFormatter.format(i));
            }
    }

    /**
     * Touch start and stop need no handling, because seeking happens on each progress change
     * during the drag.
     */
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
