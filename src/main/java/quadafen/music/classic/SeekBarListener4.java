/*
 * Turns user drags on the Audio66936 seek bar into player seeks and updates to the time label.
 */
package quadafen.music.classic;

import android.widget.SeekBar;

/**
 * Seek bar listener for Audio66936 playback position.
 */
final class SeekBarListener4 implements SeekBar.OnSeekBarChangeListener
{
    final Audio66936 activity;

    SeekBarListener4(final Audio66936 _activity)
    {
        activity = _activity;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromTouch)
    {
        // Progress set in code, such as ProgressRunnable2's setProgress, arrives with fromTouch
        // false and is ignored, so those updates do not turn into seeks.
        if (fromTouch && activity.audioService != null)
        {
            // While another playlist is playing, a drag only moves the time label and leaves the
            // player where it is.
            if (activity.isPlayingPlaylist())
            {
                activity.audioService.seekTo(progress);
            }

            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar)
    {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar)
    {
    }
}
