/*
 * On cancel of the attached dialog, if an info task is pending, cancels it with cancel(true),
 * drops the task and pending-item references, and removes dialog 3. Otherwise it does nothing.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class StreamCancelTrackInfoListener implements DialogInterface.OnCancelListener {
    final Audio66822 player;

    StreamCancelTrackInfoListener(Audio66822 player) {
        this.player = player;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (player.infoTask != null) {
            player.infoTask.cancel(true);
            player.infoTask = null;
            player.pendingInfoItem = null;
            player.removeDialog(3);
        }
    }
}
