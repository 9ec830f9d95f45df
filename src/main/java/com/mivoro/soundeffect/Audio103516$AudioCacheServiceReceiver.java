/*
 * Broadcast receiver that holds the audio activity; its onReceive reads that reference and changes
 * nothing.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103516$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio103516 activity;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Audio103516 activity = this.activity;
	}
}
