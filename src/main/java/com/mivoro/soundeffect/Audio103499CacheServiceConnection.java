/*
 * Binds to the cache service. On connect it stores the service, raises cacheBound and starts
 * playing a fixed cache file; on disconnect it clears both again.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio103499CacheServiceConnection implements ServiceConnection {
    final Audio103499 audio;
    
    Audio103499CacheServiceConnection(Audio103499 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose getService returns an AudioCacheService, or
        // these casts throw ClassCastException.
        this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.cacheBound = true;
        this.audio.audioCacheService.playFile("Audio103499_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.cacheBound = false;
        this.audio.audioCacheService = null;
    }
}
