/*
 * Handles binding to the cache service for Audio103518. On connect it stores the service, sets
 * cacheBound and calls playFile with the activity's cache file name; on disconnect it clears both.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioPlayerCacheConnection implements ServiceConnection {
    final Audio103518 activity;

    AudioPlayerCacheConnection(Audio103518 audioPlayer) {
        this.activity = audioPlayer;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder is cast to ServiceBinder, so binding any other kind of binder here throws
        // ClassCastException.
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.cacheBound = true;
        this.activity.cacheService.playFile("Audio103518_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // The flag is cleared before cacheService is dropped.
        this.activity.cacheBound = false;
        this.activity.cacheService = null;
    }
}
