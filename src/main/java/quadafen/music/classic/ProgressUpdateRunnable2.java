/*
 * Refreshes the seek bar and time label from the service position, and reposts itself every 1000
 * ms while playing.
 */
package quadafen.music.classic;

final class ProgressUpdateRunnable2 implements Runnable
{
    final Audio66956 activity;

    ProgressUpdateRunnable2(Audio66956 audio66956)
    {
        activity = audio66956;
    }

    @Override
    public final void run()
    {
        if(activity.audioService != null)
        {
            if(activity.seekBar != null)
            {
                int i = activity.audioService.getPosition();
                // A position of -1 is still written to the seek bar, but the label shows 0:00
                // instead of a formatted -1.
                if(i != -1)
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTimeText(TimeFormatter.format(i));
                } else
                {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTimeText("0:00");
                }
                // No further run is posted once the service is not playing.
                if(activity.audioService.isPlaying())
                {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
                }
            } else
            {
                // With no seek bar, refreshPlaybackUi is called instead.
                activity.refreshPlaybackUi();
            }
        }
    }
}
