/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for Audio103511 and ignores
 * them, holding only the activity reference given at construction.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103511$SetRingtoneReceiver extends BroadcastReceiver {

	public Audio103511$SetRingtoneReceiver(Audio103511 _activity) {
		super();
		activity = _activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Ringtone results are not shown to the user.
	}
	
	final Audio103511 activity;

}
