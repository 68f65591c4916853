/*
 * When the track-info dialog is cancelled, clears the showingTrackInfo flag so the activity no
 * longer treats it as open.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener
{
    final Audio66929 audio;

    DialogCancelListener3(Audio66929 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        audio.showingTrackInfo = false;
    }
}
