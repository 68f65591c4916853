/*
 * Blinks the player's current-time view: each run flips it between visible and invisible, using
 * the shared restoringState flag as the phase, and does nothing while the view is null.
 */
package quadafen.music.classic;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio66822 player;

    BlinkRunnable(Audio66822 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        if (player.timeCurrentView != null) {
            if (player.restoringState) {
                player.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                player.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            player.restoringState = !player.restoringState;
        }
    }
}
