/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class PlayerInfoDialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio66934 audio;

    PlayerInfoDialogCancelListener(Audio66934 audio) {
        super();
        this.audio = audio;
    }

    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
