/*
 * Broadcast receiver that holds an activity field but ignores every intent it receives.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66822$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio66822 audio;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
