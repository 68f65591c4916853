/*
 * Toggles the current-time view between visible and invisible on each run, driven by the
 * blinkVisible flag, and does nothing while that view is null.
 */
package quadafen.music.classic;

import android.view.View;

final class CursorBlinker implements Runnable {
    final Audio66846 audio;

    CursorBlinker(final Audio66846 activity) {
        audio = activity;
    }

    public void run() {
        if(audio.timeCurrent != null) {
            if(audio.blinkVisible) {
                audio.timeCurrent.setVisibility(View.VISIBLE);
            }
            else {
                audio.timeCurrent.setVisibility(View.INVISIBLE);
            }

            // Flips the flag, so the next run applies the opposite visibility.
            audio.blinkVisible = !audio.blinkVisible?true:false;

            // This isn't rescheduled!
        }
    }
}
