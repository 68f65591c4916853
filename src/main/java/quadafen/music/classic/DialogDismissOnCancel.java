/*
 * Resets the activity's showingTrackInfo flag to false whenever the dialog is cancelled.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class DialogDismissOnCancel implements DialogInterface.OnCancelListener {
    final Audio66846 audio;

    DialogDismissOnCancel(final Audio66846 activity) {
        audio = activity;
    }

    public void onCancel(final DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
