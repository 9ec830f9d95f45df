/*
 * Broadcast receiver that holds an Audio103513 reference. onReceive only copies that field into a
 * local variable and does nothing further.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103513$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio103513 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio103513 activity = this.activity;
    }
}
