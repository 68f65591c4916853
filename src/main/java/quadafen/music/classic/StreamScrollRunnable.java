/*
 * Restores the given ScrollView to the player's stored trackInfoScrollY offset when run, with the
 * horizontal offset fixed at 0.
 */
package quadafen.music.classic;

import android.widget.ScrollView;

final class StreamScrollRunnable implements Runnable {
    final Audio66822 player;
    final ScrollView scrollView;

    StreamScrollRunnable(Audio66822 player, ScrollView scrollView) {
        this.player = player;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, player.trackInfoScrollY);
    }
}
