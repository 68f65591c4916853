/*
 * On dialog cancel, if a track-info task exists, cancels it with cancel(true), resets and clears
 * the player's track info, and removes dialog 3.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {
    final Audio66821 player;

    CancelTrackInfoListener(Audio66821 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (player.infoTask != null) {
            player.infoTask.cancel(true);
            Audio66821.resetTrackInfo(player);
            Audio66821.clearTrackInfo(player);
            player.removeDialog(3);
        }
    }
}
