package quadafen.music.classic;

import android.view.View;

/**
 * Toggles the current-time view once per run; callers must post it again to keep it blinking.
 */
final class CursorBlinker implements Runnable {
    final PlayerActivity2 audio;

    CursorBlinker(final PlayerActivity2 activity) {
        audio = activity;
    }

    public void run() {
        if(audio.timeCurrentView != null) {
            if(audio.blinkVisible) {
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            // The flag is flipped after applying it, so the next run shows the opposite state.
            audio.blinkVisible = !audio.blinkVisible?true:false;

            // This isn't rescheduled!
        }
    }
}
