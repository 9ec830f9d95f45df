/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts on behalf of the activity,
 * which registers it in onStart and unregisters it in onStop.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver for ringtone broadcasts.
 */
public class Audio103507$SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * The owning activity, fixed at construction.
     */
    final Audio103507 activity;

    public Audio103507$SetRingtoneReceiver(Audio103507 activeActivity) {
        activity = activeActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.mivoro.soundeffect.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
