/*
 * A broadcast receiver linked to the audio activity through its activity field; onReceive reads
 * that field and changes nothing.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103521$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio103521 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio103521 audio = this.activity;
    }
}
