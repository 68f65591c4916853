/*
 * Clears the Audio66936 showingTrackInfo flag when any button of the dialog it is attached to is
 * clicked; the which argument is not checked.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

/**
 * OK dismiss listener for track info dialog.
 */
final class OkDismissListener implements DialogInterface.OnClickListener
{
    final Audio66936 activity;

    OkDismissListener(final Audio66936 _activity)
    {
        activity = _activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        activity.showingTrackInfo = false;
    }
}
