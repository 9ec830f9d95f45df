package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the AudioCacheService.
 */
public class Audio103499$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio103499 audio;

    /**
     * Every broadcast is dropped whatever its action, so registering this receiver has no effect.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing to do with these broadcasts.
    }
}
