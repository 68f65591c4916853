/*
 * Makes the current-time view blink: each run flips it between visible and invisible, and the
 * restartPending flag holds which of the two comes next.
 */
package quadafen.music.classic;

import android.view.View;

final class BlinkRunnable2 implements Runnable
{
    final Audio66929 audio;

    BlinkRunnable2(Audio66929 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Without the time view there is nothing to blink, so the flag is left as it was.
        if ( audio.timeCurrentView != null )
        {
            if ( audio.restartPending )
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            else
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            audio.restartPending = !audio.restartPending;
        }
    }
}
