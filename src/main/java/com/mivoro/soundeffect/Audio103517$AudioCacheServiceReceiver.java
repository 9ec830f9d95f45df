/*
 * Broadcast receiver for audio cache events whose onReceive deliberately does nothing; the held
 * activity reference is not read here.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103517$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio103517 activity;

    @Override
            public void onReceive(Context context, Intent intent) 
            {
            	// Cache broadcasts need no handling
            }
}
