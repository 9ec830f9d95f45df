/*
 * Broadcast receiver that holds an Audio103509 reference; its onReceive ignores every intent.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio103509 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}

}
