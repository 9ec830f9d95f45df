/*
 * Receives the ringtone service's success and error broadcasts for the list activity, which
 * registers it in onStart and unregisters it in onStop; neither broadcast changes any state.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103515$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio103515 activity;

	public Audio103515$SetRingtoneReceiver(Audio103515 activity)
	{
		super();
		
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		
		else if ("com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
