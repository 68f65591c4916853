/*
 * Makes the current-time view blink by flipping visibility on each run, with autoPlayEnabled
 * serving as the phase. It skips everything while the view is null.
 */
package quadafen.music.classic;

final class RadioBlinkTask implements Runnable {
    final Audio66860 activity;

    RadioBlinkTask(Audio66860 audio) {
        this.activity = audio;
    }

    public final void run() {
        if (this.activity.currentTimeView != null) {
            if (this.activity.autoPlayEnabled) {
                // 0 is View.VISIBLE, 4 is View.INVISIBLE; the flag is inverted after each switch.
                this.activity.currentTimeView.setVisibility(0);
            } else {
                this.activity.currentTimeView.setVisibility(4);
            }
            this.activity.autoPlayEnabled = !this.activity.autoPlayEnabled;
        }
    }
}
