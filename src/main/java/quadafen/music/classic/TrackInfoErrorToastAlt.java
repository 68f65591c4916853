package quadafen.music.classic;

import android.widget.Toast;

/** Shows error toast when track info cannot be retrieved. */
final class TrackInfoErrorToastAlt implements Runnable {

    final Audio66890 activity;

    TrackInfoErrorToastAlt(Audio66890 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Closes dialog 3 first so the toast is not left behind an open progress dialog.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
