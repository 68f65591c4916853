/*
 * Clears the player's showingTrackInfo flag when the attached dialog is cancelled, so cancelling
 * matches dismissing by button.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class StreamDismissCancelListener implements DialogInterface.OnCancelListener {
    final Audio66822 player;

    StreamDismissCancelListener(Audio66822 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        player.showingTrackInfo = false;
    }
}
