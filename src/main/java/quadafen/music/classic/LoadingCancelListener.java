/*
 * Cancel handler for an Audio66954 dialog that clears dialogOpen, the flag the track-info
 * callbacks set before showing dialog 2.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class LoadingCancelListener implements DialogInterface.OnCancelListener
{
    final Audio66954 activity;

    LoadingCancelListener(Audio66954 audio66954)
    {
        activity = audio66954;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.dialogOpen = false;
    }
}
