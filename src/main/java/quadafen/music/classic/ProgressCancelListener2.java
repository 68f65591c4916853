/*
 * Cancel handler that clears showingTrackInfo, the same effect ClickDismissListener has on a
 * button click.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class ProgressCancelListener2 implements DialogInterface.OnCancelListener
{
    final Audio66956 activity;

    ProgressCancelListener2(Audio66956 audio66956)
    {
        activity = audio66956;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.showingTrackInfo = false;
    }
}
