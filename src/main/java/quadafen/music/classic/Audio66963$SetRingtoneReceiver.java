/*
 * Broadcast receiver the activity registers in onStart for the ringtone service's RINGTONE_SET and
 * ERROR actions; onReceive matches both and takes no action, and it ignores any other action as
 * well.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives notifications from the ringtone service.
 */
public class Audio66963$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio66963 activity;
	
	public Audio66963$SetRingtoneReceiver(Audio66963 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("quadafen.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Ignore action.
		} else if ("quadafen.music.classic.SetRingtoneService.ERROR".equals(action)) {
			// Ignore action.
		}
	}

}
