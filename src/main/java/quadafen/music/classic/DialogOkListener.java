/*
 * Clears the activity's showingTrackInfo flag when the track info dialog's button is clicked,
 * whichever button index arrives in which.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

/** OK button listener for track info dialog. */
final class DialogOkListener implements DialogInterface.OnClickListener {

    final Audio66860 activity;

    DialogOkListener(Audio66860 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
