/*
 * Resets the activity's showingTrackInfo flag to false on a click of any dialog button, whatever
 * which is.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class DialogDismissOnClick implements DialogInterface.OnClickListener {
    final Audio66846 audio;

    DialogDismissOnClick(final Audio66846 activity) {
        audio = activity;
    }

    public void onClick(final DialogInterface dialog, final int which) {
        audio.showingTrackInfo = false;
    }
}
