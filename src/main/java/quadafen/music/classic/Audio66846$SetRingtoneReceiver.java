/*
 * Receiver for the ringtone service's results, registered by the Audio66846 screen in onStart;
 * onReceive tells RINGTONE_SET from ERROR by action but takes no further step in either case.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66846$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Audio66846 activity;
	
	public Audio66846$SetRingtoneReceiver(
			Audio66846 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("quadafen.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("quadafen.music.classic.SetRingtoneService.ERROR".equals(action)) {
        }
	}
	
}
