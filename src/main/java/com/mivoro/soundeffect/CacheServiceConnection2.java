/*
 * Holds the Audio103507 screen's link to the cache service. On connect it stores the service, sets
 * cacheBound and asks it to play a fixed cache file. On disconnect it clears both fields.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Binds to download cache service
final class CacheServiceConnection2 implements ServiceConnection {
    final Audio103507 audio;

    CacheServiceConnection2(Audio103507 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void onServiceConnected(ComponentName cn, IBinder service) {
        // The binder is cast to ServiceBinder and its service to AudioCacheService, so binding to
        // any other type throws ClassCastException here.
        this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.cacheBound = true;
        this.audio.audioCacheService.playFile("Audio103507_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName cn) {
        this.audio.cacheBound = false;
        this.audio.audioCacheService = null;
    }
}
