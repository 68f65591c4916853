/*
 * On cancel of the loading dialog, cancels playlistTask with interruption, nulls it and
 * pendingTrackInfoItem, and removes dialog id 3.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

/** Cancel listener for load task dialog. */
final class LoadTaskCancelListenerAlt implements DialogInterface.OnCancelListener {

    final Audio66890 activity;

    LoadTaskCancelListenerAlt(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no task running, cancelling has no effect.
        if (activity.playlistTask != null) {
            activity.playlistTask.cancel(true);
            activity.playlistTask = null;
            activity.pendingTrackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
