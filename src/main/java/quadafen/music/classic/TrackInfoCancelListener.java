/*
 * On cancel, interrupts any running track info task, clears infoTask and pendingItem, and removes
 * dialog 3. When no task exists, nothing happens.
 */
package quadafen.music.classic;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio66846 audio;

    TrackInfoCancelListener(final Audio66846 activity) {
        audio = activity;
    }

    public void onCancel(final DialogInterface dialog) {
        // Cancel the existing async task, if one is running
        if(audio.infoTask != null) {
            audio.infoTask.cancel(true);
            audio.infoTask = null;
            audio.pendingItem = null;
            audio.removeDialog(3);
        }
    }
}
