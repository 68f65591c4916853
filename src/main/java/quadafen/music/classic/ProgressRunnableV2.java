package quadafen.music.classic;

/**
 * Progress runnable for Audio66954 seek bar updates.
 */
final class ProgressRunnableV2 implements Runnable
{
    final Audio66954 activity;

    ProgressRunnableV2(final Audio66954 _activity)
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

                // -1 means no position; the bar still gets -1 but the label shows 0:00.
                if (position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(Audio66954.formatTime(position));
                }
                else
                {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                }

                // Rescheduling stops once playback stops, so paused or stopped players are not
                // polled.
                if (activity.audioService.isPlaying())
                {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
                }
            }
            else
            {
                // With no seek bar yet, the status is refreshed in its place.
                Audio66954.refreshStatus();
            }
        }
    }
}
