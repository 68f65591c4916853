/*
 * Cancelling the dialog cancels a pending track-info lookup, allowing interruption. It then clears
 * the task and item references and removes dialog 3. With no task pending, nothing happens.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class TaskCancelDialogListener implements DialogInterface.OnCancelListener
{
    final Audio66956 activity;

    TaskCancelDialogListener(Audio66956 audio66956)
    {
        activity = audio66956;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(activity.trackInfoTask != null)
        {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
