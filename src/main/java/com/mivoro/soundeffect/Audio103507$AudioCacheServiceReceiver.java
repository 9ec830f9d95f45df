package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver used to monitor broadcasts from the audio cache service.
 */
public class Audio103507$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * onReceive is empty, so this receiver ignores every broadcast it gets.
     */
    Audio103507 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
