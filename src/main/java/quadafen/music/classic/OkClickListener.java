/*
 * Clears the activity's showingTrackInfo flag when the dialog button it is attached to is clicked,
 * whichever button index arrives.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener {
    final Audio66847 activity;

    OkClickListener(Audio66847 audio) {
        this.activity = audio;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.showingTrackInfo = false;
    }
}
