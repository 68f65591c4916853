package quadafen.music.classic;

import android.content.DialogInterface;

/**
 * Backing out of the info dialog resets the flag that marks it as showing.
 */
final class LegacyInfoDialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio66931 audio;

    LegacyInfoDialogCancelListener(Audio66931 audio) {
        this.audio = audio;
    }

    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
