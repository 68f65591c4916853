/*
 * Runnable that scrolls the given ScrollView to x 0 and to the activity's trackInfoScrollY, read
 * when it runs, not when it is built.
 */
package quadafen.music.classic;

import android.widget.ScrollView;

/**
 * Restores the scroll position.
 */
final class ScrollToPositionTask2 implements Runnable {

    final Audio66860 activity;
    final ScrollView scrollView;

    ScrollToPositionTask2(Audio66860 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
