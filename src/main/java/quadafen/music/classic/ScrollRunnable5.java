/*
 * Scrolls the given scroll view to x 0 and the player's trackInfoScrollY. The offset is read when
 * the runnable runs, not when it is created.
 */
package quadafen.music.classic;

import android.widget.ScrollView;

final class ScrollRunnable5 implements Runnable {
    final Audio66957 player;
    final ScrollView scrollView;

    ScrollRunnable5(Audio66957 audio, ScrollView scrollview) {
        player = audio;
        scrollView = scrollview;
    }

    public final void run() {
        scrollView.scrollTo(0, player.trackInfoScrollY);
    }
}
