/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class LegacyInfoDialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio66963 audio;

    LegacyInfoDialogCancelListener(Audio66963 audio) {
        this.audio = audio;
    }

    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
