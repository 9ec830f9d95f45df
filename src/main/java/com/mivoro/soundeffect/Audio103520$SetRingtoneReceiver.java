/*
 * Broadcast receiver for results from the ringtone-setting service. It reads the intent action and
 * compares it with the RINGTONE_SET and ERROR actions, but it changes no state and shows nothing.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives results from SetRingtoneService.
 */
public class Audio103520$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio103520 activity;
    
    public Audio103520$SetRingtoneReceiver(Audio103520 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(action);
        }
    }
}
