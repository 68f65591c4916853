/*
 * Receives the ringtone service's success and error broadcasts; both actions are matched, but
 * neither branch does anything, so results give no feedback on this screen.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66822$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio66822 audio;

	public Audio66822$SetRingtoneReceiver(Audio66822 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("quadafen.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("quadafen.music.classic.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
