/*
 * Receives the ringtone service's success and error broadcasts for the list screen; for both it
 * reads only the action name and changes no state of the activity.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103506$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio103506 activity;

    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if(!"com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(s))
            "com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(s);
    }

    public Audio103506$SetRingtoneReceiver(Audio103506 activity)
    {
        super();
        this.activity = activity;
    }
}
