/*
 * Turns user drags on the Audio66954 seek bar into seeks on the playback service and updates the
 * time label.
 */
package quadafen.music.classic;

import android.widget.SeekBar;

final class SeekBarListener5 implements android.widget.SeekBar.OnSeekBarChangeListener
{
    final Audio66954 activity;

    SeekBarListener5(Audio66954 audio66954)
    {
        activity = audio66954;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        // Programmatic progress changes (fromUser false) are ignored. While dragging, the label
        // updates even when isPlaybackActive is false, but then no seek is sent.
        if(flag && activity.audioService != null)
        {
            if(activity.isPlaybackActive())
            {
                activity.audioService.seekTo(i);
            }
            activity.setCurrentTimeText(Audio66954.formatTime(i));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }
}
