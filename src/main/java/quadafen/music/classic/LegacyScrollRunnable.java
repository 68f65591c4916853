/*
 * Restores the scroll view to the saved trackInfoScrollY, always at horizontal offset 0.
 */
package quadafen.music.classic;

import android.widget.ScrollView;

final class LegacyScrollRunnable implements Runnable {
    final Audio66963 audio;
    final ScrollView scrollView;

    LegacyScrollRunnable(Audio66963 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    public final void run() {
        this.scrollView.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
