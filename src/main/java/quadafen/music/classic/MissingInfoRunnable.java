package quadafen.music.classic;

import android.widget.Toast;

/**
 * Runnable reporting that track info could not be retrieved.
 */
final class MissingInfoRunnable implements Runnable
{
    final Audio66936 activity;

    MissingInfoRunnable(final Audio66936 _activity)
    {
        activity = _activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
