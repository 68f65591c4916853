package quadafen.music.classic;

import android.widget.Toast;

/**
 * Replaces the progress dialog with a long toast when track info could not be fetched.
 */
final class TrackInfoErrorToast implements Runnable {
    final Audio66846 audio;

    TrackInfoErrorToast(final Audio66846 activity) {
        audio = activity;
    }

    public void run() {
        // Dismiss the progress dialogue
        audio.removeDialog(3);

        // Show a toast notification explaining what happened
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
