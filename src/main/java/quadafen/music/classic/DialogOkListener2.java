/*
 * Resets trackInfoShowing when a button on the dialog is clicked. The button index is ignored, so
 * any button closes it the same way.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class DialogOkListener2 implements DialogInterface.OnClickListener {
    final Audio66957 player;

    DialogOkListener2(Audio66957 audio) {
        player = audio;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        player.trackInfoShowing = false;
    }
}
