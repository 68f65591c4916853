/*
 * Closes dialog 3 on Audio66954 and shows unable_to_get_track_info as a toast. Duration 1 is
 * Toast.LENGTH_LONG.
 */
package quadafen.music.classic;

import android.widget.Toast;

final class TrackInfoErrorRunnable3 implements Runnable
{
    final Audio66954 activity;

    TrackInfoErrorRunnable3(Audio66954 audio66954)
    {
        activity = audio66954;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
