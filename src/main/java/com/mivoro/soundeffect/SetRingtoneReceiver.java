/*
 * Tells apart the two SetRingtoneService results, RINGTONE_SET and ERROR, without acting on
 * either; Audio103509 registers it in onStart and removes it in onStop.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio103509 activity;

	public SetRingtoneReceiver(Audio103509 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String actionName = intent.getAction();

		if ("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(actionName))
		{
		} // if
		else if ("com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(actionName))
		{
		} // else if
	}
}
