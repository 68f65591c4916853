package quadafen.music.classic;

import android.content.DialogInterface;

/**
 * Cancelling the loading dialog stops the running lookup and clears its indicators.
 */
final class CancelLoadListener implements DialogInterface.OnCancelListener {
    final Audio66850 activity;

    CancelLoadListener(Audio66850 audio) {
        this.activity = audio;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        // With no task running, nothing is cleared or closed.
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            Audio66850.clearInfoState(this.activity);
            Audio66850.hideRefreshProgress(this.activity);
            this.activity.removeDialog(3);
        }
    }
}
