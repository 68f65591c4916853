/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY with x at 0. The offset is read
 * when run, not when the task is created.
 */
package quadafen.music.classic;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
    final Audio66847 activity;
    final ScrollView scrollView;

    ScrollToPositionTask(Audio66847 audio, ScrollView view) {
        this.activity = audio;
        this.scrollView = view;
    }

    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
