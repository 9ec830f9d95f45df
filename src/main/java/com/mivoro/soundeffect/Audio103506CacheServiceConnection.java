/*
 * Connection callback that gives Audio103506 a direct reference to the bound AudioCacheService,
 * raising cacheReady while the service is reachable and clearing both fields when its process is
 * lost. The cast through ServiceBinder only works while the service runs in the same process.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio103506CacheServiceConnection implements ServiceConnection {
    final Audio103506 audio;

    Audio103506CacheServiceConnection(Audio103506 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void onServiceConnected(ComponentName cn, IBinder service) {
        // Stores the cache service and hands it this activity's own file name.
        this.audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.cacheReady = true;
        this.audio.cacheService.playFile("Audio103506_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName cn) {
        // Called only when the service's process ends, not on unbind.
        this.audio.cacheReady = false;
        this.audio.cacheService = null;
    }
}
