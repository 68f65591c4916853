/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity, which
 * registers it in onStart and unregisters it in onStop. onReceive reads the action and changes no
 * state.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66929$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Audio66929 audio;
	
	public Audio66929$SetRingtoneReceiver(Audio66929 audio) {
		this.audio = audio;
	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (!"quadafen.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"quadafen.music.classic.SetRingtoneService.ERROR".equals(action);
		}
	}
}
