/*
 * Aborts a pending track info request when the attached dialog is cancelled, and does nothing when
 * no task is pending.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class LegacyInfoTaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio66963 audio;

    LegacyInfoTaskCancelListener(Audio66963 audio) {
        this.audio = audio;
    }

    public final void onCancel(DialogInterface dialog) {
        if(this.audio.trackInfoTask != null) {
            // cancel(true) may interrupt the worker thread; the task, the pending item and dialog
            // 3 are then dropped so a new request starts from scratch.
            this.audio.trackInfoTask.cancel(true);
            this.audio.trackInfoTask = null;
            this.audio.pendingTrackInfoItem = null;
            this.audio.removeDialog(3);
        }
    }
}
