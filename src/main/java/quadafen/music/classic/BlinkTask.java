/*
 * Runnable that flips the current-time label between visible and invisible on each run, using
 * resumePending as the phase.
 */
package quadafen.music.classic;

/** Toggles the visibility of the blinking label. */
final class BlinkTask implements Runnable {

    final Audio66890 activity;

    BlinkTask(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.currentTimeView != null) {
            if (activity.resumePending) {
                activity.currentTimeView.setVisibility(android.view.View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(android.view.View.INVISIBLE);
            }
            // Inverting after each set makes runs alternate; a null view leaves the flag
            // unchanged.
            activity.resumePending = !activity.resumePending;
        }
    }
}
