/*
 * Resets the player's trackInfoShowing flag when the dialog is cancelled, so the flag reflects a
 * closed dialog.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnCancelListener {
    final Audio66957 player;

    DialogDismissListener(Audio66957 audio) {
        player = audio;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        player.trackInfoShowing = false;
    }
}
