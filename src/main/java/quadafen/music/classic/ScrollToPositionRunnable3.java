/*
 * Scrolls the given ScrollView to horizontal offset 0 and the vertical offset in
 * Audio66954.scrollPosition. The offset is read at run time, not at construction.
 */
package quadafen.music.classic;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3 implements Runnable
{
    final Audio66954 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable3(Audio66954 audio66954, ScrollView scrollview)
    {
        activity = audio66954;
        scrollView = scrollview;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.scrollPosition);
    }
}
