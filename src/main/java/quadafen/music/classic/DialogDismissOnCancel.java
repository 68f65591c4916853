package quadafen.music.classic;

import android.content.DialogInterface;

/**
 * Clears the showing flag when the track info dialog is cancelled.
 */
final class DialogDismissOnCancel implements DialogInterface.OnCancelListener {
    final PlayerActivity2 audio;

    DialogDismissOnCancel(final PlayerActivity2 activity) {
        audio = activity;
    }

    public void onCancel(final DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
