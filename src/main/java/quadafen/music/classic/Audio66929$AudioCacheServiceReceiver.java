/*
 * Receives the audio cache broadcasts registered by the activity's onStart, and takes no action on
 * them.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66929$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio66929 audio;
		
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here.
	}
		
}
