package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps a reference to the activity. The activity's onStart registers three other receivers, but
 * not this one.
 */
public class Audio103506$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio103506 activity;

    public void onReceive(Context context, Intent intent)
    {
        // Cache service broadcasts are received but not acted on.
    }
}
