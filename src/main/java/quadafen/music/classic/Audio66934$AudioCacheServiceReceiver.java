package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66934$AudioCacheServiceReceiver
	extends BroadcastReceiver {

	Audio66934 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache service broadcasts need no handling here.
	}

}
