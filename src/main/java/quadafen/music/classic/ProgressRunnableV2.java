/*
 * Copies the player position into an Audio66847 seek bar and time label, then schedules the next
 * update one second later while the player is playing.
 */
package quadafen.music.classic;

/**
 * Progress runnable for Audio66954 seek bar updates.
 */
final class ProgressRunnableV2 implements Runnable
{
    final Audio66847 activity;

    ProgressRunnableV2(final Audio66847 _activity)
    {
        activity = _activity;
    }

    @Override
    public final void run()
    {
        if (activity.audioService != null)
        {
            if (activity.seekBar != null)
            {
                final int position = activity.audioService.getPosition();

                // A -1 position still goes to setProgress unchanged, but the label shows 0:00 in
                // place of a formatted time.
                if (position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }

                // The next run is whatever activity.progressRunnable holds, posted one second
                // later. Once the player stops playing the chain ends until something posts it
                // again.
                if (activity.audioService.isPlaying())
                {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
                }
            }
            else
            {
            }
        }
    }
}
