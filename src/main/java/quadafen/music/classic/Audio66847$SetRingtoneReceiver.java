/*
 * Receives the RINGTONE_SET and ERROR results of setting a ringtone for an Audio66847 activity.
 * Both branches are empty, so neither result changes the screen.
 */
package quadafen.music.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives the results of setting the ringtone.
public class Audio66847$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio66847 activity;

    public Audio66847$SetRingtoneReceiver(Audio66847 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("quadafen.music.classic.SetRingtoneService.RINGTONE_SET".equals(
                action)) {
        } else if ("quadafen.music.classic.SetRingtoneService.ERROR".equals(
                action)) {
        }
    }
}
