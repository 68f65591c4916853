/*
 * Clears the Audio66936 showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

/**
 * Cancel dismiss listener for track info dialog.
 */
final class CancelDismissListener2 implements DialogInterface.OnCancelListener
{
    final Audio66936 activity;

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        activity.showingTrackInfo = false;
    }

    CancelDismissListener2(final Audio66936 _activity)
    {
        activity = _activity;
    }
}
