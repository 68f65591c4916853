/*
 * A broadcast receiver holding a package-visible reference to the audio list activity; no
 * constructor sets it, so it is assigned from outside.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio66890$AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio66890 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final Audio66890 activity = this.activity; 
	}
}
