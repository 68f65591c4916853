/*
 * Each run flips the Audio66954 current-time view between visible and invisible, so repeated runs
 * make the time blink.
 */
package quadafen.music.classic;

/**
 * Blink runnable for Audio66954 time display.
 */
final class BlinkRunnableV2 implements Runnable
{
    final Audio66954 activity;

    BlinkRunnableV2(final Audio66954 _activity)
    {
        activity = _activity;
    }

    @Override
    public final void run()
    {
        if (activity.timeCurrentView != null)
        {
            if (activity.wasStopped)
            {
                activity.timeCurrentView.setVisibility(android.view.View.VISIBLE);
            }
            else
            {
                activity.timeCurrentView.setVisibility(android.view.View.INVISIBLE);
            }

            // The flag is flipped after it is used, so a true wasStopped shows the view now and
            // the next run hides it.
            activity.wasStopped = !activity.wasStopped;
        }
    }
}
