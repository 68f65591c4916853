/*
 * When the dialog is cancelled, calls cancel(true) on the running task and clears the task and the
 * pending item. Dialog 3 is then removed.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener
{
    final Audio66929 audio;

    TaskCancelListener(Audio66929 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // With no task running, cancelling does nothing, so a second cancel is harmless.
        if ( audio.currentTask != null )
        {
            audio.currentTask.cancel(true);
            audio.currentTask = null;
            audio.gettingTrackInfoItem = null;
            audio.removeDialog(3);
        }
    }
}
