/*
 * Broadcast receiver that takes no action on any intent it receives, and only holds a field for
 * the owning activity.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103520$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio103520 activity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // no action taken
    }
}
