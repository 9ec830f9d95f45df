/*
 * Receives the ringtone service's success and error broadcasts while the activity is started; the
 * receiver is registered in onStart and removed in onStop, and neither broadcast changes anything
 * on screen.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103508$SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio103508 activity;

    public Audio103508$SetRingtoneReceiver(Audio103508 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // nothing is shown once the sound is set
        } else if ("com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(action)) {
            // errors are not shown here
        }
    }
}
