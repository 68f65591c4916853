/*
 * On cancel of the loading dialog, cancels refreshTask with interruption, calls the activity's
 * update and reset helpers, and removes dialog id 3.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

/** Cancel listener for load task dialog. */
final class LoadTaskCancelListener implements DialogInterface.OnCancelListener {

    final Audio66860 activity;

    LoadTaskCancelListener(Audio66860 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no task running, cancelling does nothing at all.
        if (activity.refreshTask != null) {
            activity.refreshTask.cancel(true);
            Audio66860.updateTrackInfoDialog(activity);
            Audio66860.resetTrackInfo(activity);
            activity.removeDialog(3);
        }
    }
}
