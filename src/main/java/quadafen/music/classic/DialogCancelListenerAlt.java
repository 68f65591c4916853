/*
 * Clears the Audio66890 activity's showingTrackInfo flag when the track info dialog is cancelled,
 * so the flag no longer marks it shown.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

/** Cancel listener for track info dialog. */
final class DialogCancelListenerAlt implements DialogInterface.OnCancelListener {

    final Audio66890 activity;

    DialogCancelListenerAlt(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
