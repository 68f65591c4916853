/*
 * Closes dialog 3 and reports a failed track-info lookup to the user with a long toast.
 */
package quadafen.music.classic;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio66821 player;

    TrackInfoErrorRunnable(Audio66821 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
