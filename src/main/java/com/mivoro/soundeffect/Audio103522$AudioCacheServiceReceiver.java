/*
 * Broadcast receiver that keeps a reference to the activity and ignores every broadcast it
 * receives.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103522$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio103522 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
