package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Implement a broadcast receiver that can listen to ringtone service
 * notifications.
 */

public class Audio66936$SetRingtoneReceiver extends BroadcastReceiver {
	
	//Sets up a broadcast receiver routine to handle intents

	final Audio66936 activity;

	public Audio66936$SetRingtoneReceiver(Audio66936 activity) {
        super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();

		// Both broadcasts are currently ignored
		if (!"quadafen.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "quadafen.music.classic.SetRingtoneService.ERROR".equals(action);
        }
	} 
}
