/*
 * Handles seek bar changes made by the user while the playback service is bound. It seeks the
 * service only when the service is playing this activity's playlist.
 */
package quadafen.music.classic;

import android.widget.SeekBar;

final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener
{
    final Audio66929 audio;

    SeekBarListener3(Audio66929 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Calls to setProgress from code report fromUser as false, so only user drags get this
        // far.
        if ( fromUser && audio.audioService != null )
        {
            // Seek the service to the new position
            if ( audio.isServicePlayingPlaylist() )
                audio.audioService.seekTo(progress);
            // The time text follows the thumb even when no seek is sent.
            audio.setCurrentTimeText( TimeFormatter.format(progress) );
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
