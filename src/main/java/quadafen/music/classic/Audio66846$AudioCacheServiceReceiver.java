/*
 * Broadcast receiver tied to an Audio66846 activity through its package-visible field; onReceive
 * only copies that reference into a local.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66846$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio66846 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
        Audio66846 audio66846Activity = activity;
	}

}
