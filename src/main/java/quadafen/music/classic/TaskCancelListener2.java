/*
 * Cancel handler for Audio66954. It stops a pending track-info task, allowing interruption,
 * refreshes the view, resets the track-info state and removes dialog 3. It does nothing when no
 * task exists.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class TaskCancelListener2 implements DialogInterface.OnCancelListener
{
    final Audio66954 activity;

    TaskCancelListener2(Audio66954 audio66954)
    {
        activity = audio66954;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(activity.trackInfoTask != null)
        {
            activity.trackInfoTask.cancel(true);
            activity.updateTrackInfoView();
            activity.clearTrackInfoState();
            activity.removeDialog(3);
        }
    }
}
