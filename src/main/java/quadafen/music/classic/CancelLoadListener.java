/*
 * On cancel of the dialog it listens to, stops a running info task with interruption, drops the
 * pending item and removes dialog 3. When no info task is set it does nothing at all.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class CancelLoadListener implements DialogInterface.OnCancelListener {
    final Audio66847 activity;

    CancelLoadListener(Audio66847 audio) {
        this.activity = audio;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            this.activity.infoTask = null;
            this.activity.pendingItem = null;
            this.activity.removeDialog(3);
        }
    }
}
