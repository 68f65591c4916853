/*
 * Each run flips the Audio66936 current-time view between visible and invisible, so repeated runs
 * make the time blink.
 */
package quadafen.music.classic;

/**
 * Blink runnable for Audio66936 time display.
 */
final class BlinkRunnable3 implements Runnable
{
    final Audio66936 activity;

    BlinkRunnable3(final Audio66936 _activity)
    {
        activity = _activity;
    }

    @Override
    public final void run()
    {
        if (activity.timeCurrentView != null)
        {
            if (activity.unusedFlag)
            {
                activity.timeCurrentView.setVisibility(android.view.View.VISIBLE);
            }
            else
            {
                activity.timeCurrentView.setVisibility(android.view.View.INVISIBLE);
            }

            // The flag is flipped after it is used, so a true flag shows the view now and the next
            // run hides it.
            activity.unusedFlag = !activity.unusedFlag;
        }
    }
}
