package quadafen.music.classic;

final class ProgressUpdateRunnable implements Runnable
{
    final Audio66929 audio;

    ProgressUpdateRunnable(Audio66929 audio)
    {
        this.audio = audio;
    }

    // Handles an update of the progress bar display
    @Override
    public final void run()
    {
        if ( audio.audioService != null )
        {
            if ( audio.seekBar != null )
            {
                // Check the current progress time and update the seek bar
                int progress = audio.audioService.getPosition();

                // We also update the displayed current time while we're at it
                if ( progress != -1 )
                {
                    audio.seekBar.setProgress(progress);
                    audio.setCurrentTimeText( TimeFormatter.format(progress) );
                }
                else
                {
                    audio.seekBar.setProgress(progress);
                    audio.setCurrentTimeText("0:00");
                }

                // If the player is still active, update progress again in 1 second
                if ( audio.audioService.isPlaying() )
                {
                    // Re-posts only while playing, so the update loop stops on pause or stop and
                    // must be restarted elsewhere.
                    audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
                }
            }
            else
            {
                // With no seek bar yet, the player state is refreshed instead of updating
                // progress.
                audio.updatePlayPauseButtons(audio.audioService.isPlaying());
            }
        }
    }
}
