/*
 * A broadcast receiver that holds a field for the list activity; its onReceive takes no action for
 * any intent it gets.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103498$AudioCacheServiceReceiver extends BroadcastReceiver {
	
    Audio103498 activity;	

    @Override
	public void onReceive(Context context, Intent intent) {
	}	
}
