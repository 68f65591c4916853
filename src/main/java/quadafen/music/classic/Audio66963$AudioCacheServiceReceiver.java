/*
 * Broadcast receiver that keeps a reference to an Audio66963 activity; its onReceive returns
 * without acting on any intent it is given.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives notifications from audio cache service.
 */
public class Audio66963$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio66963 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
}
