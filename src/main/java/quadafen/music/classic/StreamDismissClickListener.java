/*
 * Clears the player's showingTrackInfo flag on a click in the attached dialog, whichever button
 * was pressed.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class StreamDismissClickListener implements DialogInterface.OnClickListener {
    final Audio66822 player;

    StreamDismissClickListener(Audio66822 player) {
        this.player = player;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        player.showingTrackInfo = false;
    }
}
