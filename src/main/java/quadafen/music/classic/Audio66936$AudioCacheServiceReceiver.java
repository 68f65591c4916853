package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for audio cache service notifications.
 */

public class Audio66936$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio66936 activity;

	/**
	 * Does nothing; the activity registers it in onStart and unregisters it in onStop.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache service broadcasts are currently ignored
	} 
}
