/*
 * Scrolls the given ScrollView to horizontal offset 0 and the vertical offset in trackInfoScrollY.
 * The offset is read when run, not when constructed.
 */
package quadafen.music.classic;

import android.widget.ScrollView;

final class ScrollRunnable4 implements Runnable
{
    final Audio66956 activity;
    final ScrollView scrollView;

    ScrollRunnable4(Audio66956 audio66956, ScrollView scrollview)
    {
        activity = audio66956;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
