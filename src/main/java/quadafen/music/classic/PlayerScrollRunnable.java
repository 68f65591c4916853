/*
 * Restores the scroll view to the saved trackInfoScrollY, always at horizontal offset 0.
 */
package quadafen.music.classic;

import android.widget.ScrollView;

final class PlayerScrollRunnable implements Runnable {
    final Audio66934 audio;
    final ScrollView scrollView;

    PlayerScrollRunnable(Audio66934 audio, ScrollView scrollView) {
        super();
        this.audio = audio;
        this.scrollView = scrollView;
    }

    public final void run() {
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
