/*
 * When the dialog is cancelled, stops the activity's pending async task, clears the task and the
 * track info item, and removes dialog 3; if no task is pending it does nothing.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

/**
 * Cancel task listener for track progress dialog.
 */
final class CancelTaskListener implements DialogInterface.OnCancelListener
{
    final Audio66936 activity;

    CancelTaskListener(final Audio66936 _activity)
    {
        activity = _activity;
    }

    @Override
    public final void onCancel(final DialogInterface dlg)
    {
        if (activity.currentAsyncTask != null)
        {
            // The field is cleared after cancel(true), so a later cancel finds no task and does
            // nothing.
            activity.currentAsyncTask.cancel(true);
            activity.currentAsyncTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
