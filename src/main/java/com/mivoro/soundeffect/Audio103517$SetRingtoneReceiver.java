package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * SetRingtoneReceiver receives the broadcasts of SetRingtoneService.
 */
public class Audio103517$SetRingtoneReceiver extends BroadcastReceiver 
{
    final Audio103517 activity;

    public Audio103517$SetRingtoneReceiver(Audio103517 activity)
    {
    	this.activity = activity;
    }
    
    /**
     * Registered from onStart to onStop. Success and error broadcasts are both accepted and leave
     * the activity unchanged.
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        String action = intent.getAction();
        if ("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(action)) 
        {
        	// Nothing to do on success
        }
        else if ("com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(action)) 
        {
            // Nothing to do on error
        }
    }
}
