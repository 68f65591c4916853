/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; the task
 * fields are not touched here.
 */
package quadafen.music.classic;

import android.widget.Toast;

final class LegacyTrackInfoErrorToast implements Runnable {
    final Audio66963 audio;

    LegacyTrackInfoErrorToast(Audio66963 audio) {
        this.audio = audio;
    }

    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
