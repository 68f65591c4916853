/*
 * Dialog button handler that only clears showingTrackInfo, for any button pressed.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class ClickDismissListener implements DialogInterface.OnClickListener
{
    final Audio66956 activity;

    ClickDismissListener(Audio66956 audio66956)
    {
        activity = audio66956;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.showingTrackInfo = false;
    }
}
