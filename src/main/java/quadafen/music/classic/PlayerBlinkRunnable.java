/*
 * Each run flips the current time view between VISIBLE (0) and INVISIBLE (4), using finishing as
 * the phase. It does nothing while the view is null and does not reschedule itself.
 */
package quadafen.music.classic;

final class PlayerBlinkRunnable implements Runnable {
    final Audio66934 audio;

    PlayerBlinkRunnable(Audio66934 audio) {
        super();
        this.audio = audio;
    }

    public final void run() {
        if(this.audio.timeCurrentView != null) {
            if(this.audio.finishing) {
                this.audio.timeCurrentView.setVisibility(0);
            }
            else {
                this.audio.timeCurrentView.setVisibility(4);
            }

            this.audio.finishing = !this.audio.finishing;
        }
    }
}
