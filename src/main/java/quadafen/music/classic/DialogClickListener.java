/*
 * Any button click on the track-info dialog clears the showingTrackInfo flag, whichever button was
 * pressed.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener
{
    final Audio66929 audio;

    DialogClickListener(Audio66929 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        audio.showingTrackInfo = false;
    }

}
