/*
 * Broadcast receiver that keeps a reference to the list activity; receiving a broadcast changes no
 * state.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103515$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio103515 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
