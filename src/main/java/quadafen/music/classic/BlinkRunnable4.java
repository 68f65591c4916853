/*
 * Each run toggles the current-time label between View.VISIBLE (0) and INVISIBLE (4), using
 * stopRequested as the phase flag. Nothing happens when the label is null.
 */
package quadafen.music.classic;

final class BlinkRunnable4 implements Runnable
{
    final Audio66956 activity;

    BlinkRunnable4(Audio66956 audio66956)
    {
        activity = audio66956;
    }

    @Override
    public final void run()
    {
        if(activity.currentTimeView != null)
        {
            if(activity.stopRequested)
            {
                activity.currentTimeView.setVisibility(0);
            } else
            {
                activity.currentTimeView.setVisibility(4);
            }
            activity.stopRequested = !activity.stopRequested;
        }
    }
}
