/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts on behalf of the activity;
 * onReceive reads the action but changes no state and shows nothing.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103512$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Audio103512 activity;
	
	public Audio103512$SetRingtoneReceiver(Audio103512 activity) {
		
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		if (!"com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(action);
		}
	}
	
}
