/*
 * Receives the ringtone service's two result broadcasts for the activity; both actions are matched
 * and neither has any effect, and other actions are ignored.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103516$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio103516 activity;
	
	public Audio103516$SetRingtoneReceiver(Audio103516 activity)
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
