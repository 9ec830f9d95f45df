/*
 * Receives SetRingtoneService results for Audio103503, which registers it in onStart. onReceive
 * matches the RINGTONE_SET and ERROR actions, and both branches leave the activity unchanged.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103503$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio103503 activity;

	public Audio103503$SetRingtoneReceiver(Audio103503 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
