/*
 * A broadcast receiver bound at construction to the audio list activity. It tells apart the
 * ringtone service's success and error actions; the activity registers it in onStart and
 * unregisters it in onStop.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66890$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio66890 activity;
	
	/**
	 * Constructor
	 * @param activity The audio player activity
	 */
	public Audio66890$SetRingtoneReceiver(final Audio66890 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("quadafen.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("quadafen.music.classic.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
