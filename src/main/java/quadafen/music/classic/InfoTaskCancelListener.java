/*
 * Cancelling the dialog stops the running info lookup: the task is cancelled, the pending item is
 * dropped and dialog 3 is removed. Nothing happens when no task is stored.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class InfoTaskCancelListener implements android.content.DialogInterface.OnCancelListener {
    final Audio66957 player;

    InfoTaskCancelListener(Audio66957 audio) {
        player = audio;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        if(player.playlistTask != null) {
            // cancel(true) allows the worker thread to be interrupted. Nulling the field
            // afterwards keeps a second cancel from reaching the same task.
            player.playlistTask.cancel(true);
            player.playlistTask = null;
            player.pendingItem = null;
            player.removeDialog(3);
        }
    }
}
