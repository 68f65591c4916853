/*
 * Turns user drags on the Audio66956 seek bar into seeks on the playback service and updates the
 * time label.
 */
package quadafen.music.classic;

import android.widget.SeekBar;

final class PlaybackSeekListener implements android.widget.SeekBar.OnSeekBarChangeListener
{
    final Audio66956 activity;

    PlaybackSeekListener(Audio66956 audio66956)
    {
        activity = audio66956;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        // Programmatic progress changes (fromUser false) are ignored. While the user drags, the
        // label updates even when isPlayingPlaylist is false, but then no seek is sent.
        if(flag && activity.audioService != null)
        {
            if(activity.isPlayingPlaylist())
            {
                activity.audioService.seekTo(i);
            }
            activity.setCurrentTimeText(TimeFormatter.format(i));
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
