/*
 * Connection for the Audio103505 screen. On bind it stores the cache service, sets the bound flag
 * and starts the service on this screen's cache file. When the service's process goes away, it
 * clears both the flag and the reference.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio103505CacheConnection implements ServiceConnection {
    final Audio103505 audio;
    
    Audio103505CacheConnection(Audio103505 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Works only if the binder is a ServiceBinder whose service is an AudioCacheService; any
        // other binder throws ClassCastException.
        this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.cacheServiceBound = true;
        // Each activity passes its own file name, so the screens do not share one.
        this.audio.audioCacheService.playFile("Audio103505_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Called only when the service's process ends, not on unbind.
        this.audio.cacheServiceBound = false;
        this.audio.audioCacheService = null;
    }
}
