/*
 * A broadcast receiver tied to an Audio66847 activity; its onReceive ignores every intent, so
 * receiving one changes nothing.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66847$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio66847 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // No cache broadcasts are handled.
    }
}
