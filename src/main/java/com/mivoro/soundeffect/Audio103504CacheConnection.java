/*
 * Connection for the Audio103504 screen. When the cache service binds, it stores the service on
 * the screen and starts it on this screen's cache file. It drops the reference when the service's
 * process goes away.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio103504CacheConnection implements ServiceConnection {
    final Audio103504 audio;
    
    Audio103504CacheConnection(Audio103504 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Works only if the binder is a ServiceBinder whose service is an AudioCacheService; any
        // other binder throws ClassCastException here.
        this.audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        // Each activity passes its own file name, so the screens do not share one.
        this.audio.cacheService.playFile("Audio103504_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Called only when the service's process ends, not on unbind.
        this.audio.cacheService = null;
    }
}
