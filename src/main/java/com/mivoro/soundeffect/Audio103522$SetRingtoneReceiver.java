/*
 * Receives the ringtone service's broadcasts for the activity, which registers it in onStart.
 * onReceive reads the action and compares it with the ringtone-set and error actions; no activity
 * state is touched in either case.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for SetRingtoneService intents.
 */  
public class Audio103522$SetRingtoneReceiver extends BroadcastReceiver  
{
    /**
     * Activity passed in by onStart; kept for the receiver's life.
     */
    final Audio103522 activity;
    
    /**
     * Constructor. 
     */
    public Audio103522$SetRingtoneReceiver(Audio103522 activity)
    {
        this.activity = activity;
    }
    
    @Override  
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if (!"com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(action);
        }
    }
}
