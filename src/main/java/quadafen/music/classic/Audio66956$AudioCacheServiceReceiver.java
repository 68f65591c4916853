/*
 * Broadcast receiver that keeps an activity reference; its onReceive returns without reading the
 * intent.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66956$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio66956 activity;

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
