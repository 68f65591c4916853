/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; the task
 * fields are not touched here.
 */
package quadafen.music.classic;

import android.widget.Toast;

final class PlayerTrackInfoErrorToast implements Runnable {
    final Audio66934 audio;

    PlayerTrackInfoErrorToast(Audio66934 audio) {
        super();
        this.audio = audio;
    }

    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
