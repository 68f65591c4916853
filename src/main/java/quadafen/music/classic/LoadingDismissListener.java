/*
 * Button handler for an Audio66954 dialog. Any button clears dialogOpen, which matches what
 * cancelling does in LoadingCancelListener.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class LoadingDismissListener implements DialogInterface.OnClickListener
{
    final Audio66954 activity;

    LoadingDismissListener(Audio66954 audio66954)
    {
        activity = audio66954;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.dialogOpen = false;
    }
}
