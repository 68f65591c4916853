/*
 * Removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying track info could not be
 * fetched. pendingItem and infoTask are left as they are.
 */
package quadafen.music.classic;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio66847 activity;

    TrackInfoErrorTask(Audio66847 audio) {
        this.activity = audio;
    }

    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
