/*
 * Clears the Audio66890 activity's showingTrackInfo flag on a click in the track info dialog,
 * ignoring which button was pressed.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

/** OK button listener for track info dialog. */
final class DialogOkListenerAlt implements DialogInterface.OnClickListener {

    final Audio66890 activity;

    DialogOkListenerAlt(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
