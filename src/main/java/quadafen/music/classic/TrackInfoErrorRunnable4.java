/*
 * Reports a failed track info lookup: removes dialog 3 and shows a long toast (duration 1 is
 * Toast.LENGTH_LONG). The pending item and task fields are left as they are.
 */
package quadafen.music.classic;

import android.widget.Toast;

final class TrackInfoErrorRunnable4 implements Runnable {
    final Audio66957 player;

    TrackInfoErrorRunnable4(Audio66957 audio) {
        player = audio;
    }

    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
