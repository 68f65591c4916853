/*
 * Scrolls the given ScrollView to the activity's saved trackInfoScrollY offset, always at x = 0.
 */
package quadafen.music.classic;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
    final Audio66846 audio;
    final ScrollView scrollView;

    ScrollToPositionRunnable2(final Audio66846 activity, final ScrollView scrollView) {
        audio = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

}
