package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The activity's onStart does not register this receiver, and no constructor sets its field.
 */
public class Audio103508$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio103508 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // cache broadcasts cause no change in this activity
    }
}
