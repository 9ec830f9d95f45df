package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the service that sets the ringtone.
 */
public class Audio103499$SetRingtoneReceiver extends BroadcastReceiver {
    public Audio103499$SetRingtoneReceiver(Audio103499 audioActivity) {
        this.audio = audioActivity;
    }

    final Audio103499 audio;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Success and error broadcasts from SetRingtoneService are both received and ignored; this
        // receiver changes nothing for either outcome.
        if ("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do when the ringtone's set.
        }
        else if ("com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to do if the ringtone's not set.
        }
    }
}
