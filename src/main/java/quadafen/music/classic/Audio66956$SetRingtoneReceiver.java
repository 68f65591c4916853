/*
 * Receives the ringtone service's result broadcasts, which the activity registers in onStart for
 * the RINGTONE_SET and ERROR actions; onReceive reads the action and compares it with those names
 * without changing any state.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66956$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio66956 activity;

	public Audio66956$SetRingtoneReceiver(final Audio66956 activity)
	{
		super();

		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		if (!"quadafen.music.classic.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"quadafen.music.classic.SetRingtoneService.ERROR".equals(action);
		}
	}
}
