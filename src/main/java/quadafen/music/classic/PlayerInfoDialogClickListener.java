/*
 * Clears the activity's showingTrackInfo flag when any button of the dialog it is attached to is
 * pressed; the which argument is ignored.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class PlayerInfoDialogClickListener implements DialogInterface.OnClickListener {
    final Audio66934 audio;

    PlayerInfoDialogClickListener(Audio66934 audio) {
        super();
        this.audio = audio;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
    }
}
