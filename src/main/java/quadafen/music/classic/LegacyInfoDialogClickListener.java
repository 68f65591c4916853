/*
 * Clears the activity's showingTrackInfo flag when any button of the dialog it is attached to is
 * pressed; which is ignored.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class LegacyInfoDialogClickListener implements DialogInterface.OnClickListener {
    final Audio66963 audio;

    LegacyInfoDialogClickListener(Audio66963 audio) {
        this.audio = audio;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
    }
}
