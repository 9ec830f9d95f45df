/*
 * Receiver paired with SetRingtoneService's result broadcasts. Audio103518 creates it with itself
 * as the argument, registers it in onStart with a filter for both actions and unregisters it in
 * onStop.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Matches both the success and the error broadcast, and ignores both.
 */
public class Audio103518$SetRingtoneReceiver extends BroadcastReceiver {

	final Audio103518 activity;

	public Audio103518$SetRingtoneReceiver(Audio103518 activity) {
		this.activity = activity;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	
    	if ("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
    	else if ("com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(action))
    	{
    	}
    }

}
