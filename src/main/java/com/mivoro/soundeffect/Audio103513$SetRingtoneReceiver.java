/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR results for Audio103513. onReceive
 * compares the action with both names but changes no state and shows nothing.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103513$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio103513 activity;

    public Audio103513$SetRingtoneReceiver(Audio103513 activity) {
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
