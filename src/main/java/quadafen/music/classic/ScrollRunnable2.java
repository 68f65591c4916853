/*
 * Scrolls the given ScrollView to the activity's saved track-info vertical offset, always at
 * horizontal position 0.
 */
package quadafen.music.classic;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable
{
    final Audio66929 audio;
    final ScrollView scrollView;


    ScrollRunnable2(Audio66929 audio, ScrollView scrollView)
    {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run()
    {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

}
