/*
 * Scrolls the given ScrollView to the Audio66936 trackInfoScrollY value with x kept at zero; the
 * track info callbacks reset that value to zero.
 */
package quadafen.music.classic;

import android.widget.ScrollView;

/**
 * Scroll runnable for Audio66936 track info view.
 */
final class ScrollRunnable3 implements Runnable
{
    final Audio66936 activity;
    final ScrollView scrollView;

    ScrollRunnable3(final Audio66936 _activity, final ScrollView _scrollView)
    {
        activity = _activity;
        scrollView = _scrollView;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
