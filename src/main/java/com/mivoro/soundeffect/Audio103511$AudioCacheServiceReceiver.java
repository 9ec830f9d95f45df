package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered nowhere in this class; onReceive ignores every broadcast.
 */
public class Audio103511$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio103511 activity;

	/**
	 * Intentionally empty.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache service broadcasts need no handling here.
	}
	
}
