/*
 * Clears the player's showingTrackInfo flag when the attached dialog is cancelled, so cancelling
 * matches dismissing by button.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
    final Audio66821 player;

    DismissCancelListener(Audio66821 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        player.showingTrackInfo = false;
    }
}
