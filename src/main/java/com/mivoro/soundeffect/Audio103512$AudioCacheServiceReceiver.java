package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Its onReceive does nothing; it only holds an activity reference.
 */
public class Audio103512$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio103512 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling in the list.
	}
	
}
