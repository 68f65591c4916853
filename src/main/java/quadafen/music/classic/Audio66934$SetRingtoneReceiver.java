/*
 * Receives the ringtone service's success and error broadcasts while the activity is started,
 * between its registration in onStart and removal in onStop; both actions are recognised, but
 * neither changes anything in the activity.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66934$SetRingtoneReceiver
	extends BroadcastReceiver {

	final Audio66934 activity;

	public Audio66934$SetRingtoneReceiver(Audio66934 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("quadafen.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// The ringtone was set; nothing to update.
		}
		else if ("quadafen.music.classic.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not shown here.
		}
	}

}
