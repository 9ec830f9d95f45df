/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the audio activity;
 * onReceive compares the action against both names but makes no change for either.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103521$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio103521 activity;

    public Audio103521$SetRingtoneReceiver(Audio103521 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(action);
        }
    }
}
