/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, such
 * as with the back key.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class CancelDismissListener implements DialogInterface.OnCancelListener {
    final Audio66847 activity;

    CancelDismissListener(Audio66847 audio) {
        this.activity = audio;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
