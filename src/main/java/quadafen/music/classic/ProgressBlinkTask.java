/*
 * Toggles the current-time view on each run, using loadingFlag as the phase, so repeated posts
 * make the time blink. It does nothing while the view is null.
 */
package quadafen.music.classic;

final class ProgressBlinkTask implements Runnable {
    final Audio66847 activity;

    ProgressBlinkTask(Audio66847 audio) {
        this.activity = audio;
    }

    public final void run() {
        if (this.activity.currentTimeView != null) {
            if (this.activity.loadingFlag) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE, which keeps the view's layout space.
                this.activity.currentTimeView.setVisibility(0);
            } else {
                this.activity.currentTimeView.setVisibility(4);
            }
            this.activity.loadingFlag = !this.activity.loadingFlag;
        }
    }
}
