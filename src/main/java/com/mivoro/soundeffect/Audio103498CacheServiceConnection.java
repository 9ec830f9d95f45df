/*
 * Binds to the cache service. On connect it stores the service, raises serviceConnected and starts
 * playing a fixed cache file; on disconnect it clears both again.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio103498CacheServiceConnection implements ServiceConnection {
    final Audio103498 audio;
    
    Audio103498CacheServiceConnection(Audio103498 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose getService returns an AudioCacheService, or
        // these casts throw ClassCastException.
        this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.serviceConnected = true;
        this.audio.audioCacheService.playFile("Audio103498_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.serviceConnected = false;
        this.audio.audioCacheService = null;
    }
}
