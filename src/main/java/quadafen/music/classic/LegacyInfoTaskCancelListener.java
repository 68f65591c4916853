package quadafen.music.classic;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog also interrupts the running info task.
 */
final class LegacyInfoTaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio66931 audio;

    LegacyInfoTaskCancelListener(Audio66931 audio) {
        this.audio = audio;
    }

    public final void onCancel(DialogInterface dialog) {
        // With no task running there is nothing to cancel, so dialog 3 is left as it is.
        if(this.audio.trackInfoTask != null) {
            this.audio.trackInfoTask.cancel(true);
            this.audio.clearTrackInfoTask();
            this.audio.hideTrackInfoProgress();
            this.audio.removeDialog(3);
        }
    }
}
