/*
 * Closes dialog 3 on Audio66956 and shows unable_to_get_track_info as a toast. Duration 1 is
 * Toast.LENGTH_LONG.
 */
package quadafen.music.classic;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable
{
    final Audio66956 activity;

    TrackInfoErrorNotifier(Audio66956 audio66956)
    {
        activity = audio66956;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
