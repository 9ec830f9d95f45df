/*
 * Binds an Audio103517 activity to AudioCacheService. On connect it unwraps the same-process
 * binder, stores the service and the bound flag on the activity, and then starts playback of a
 * fixed cache file. On disconnect it clears both fields again.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio103517CacheServiceConnection implements ServiceConnection {
    final Audio103517 audio;
    
    Audio103517CacheServiceConnection(Audio103517 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.bound = true;
        this.audio.audioCacheService.playFile("Audio103517_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Called only when the service's process ends, not on unbind.
        this.audio.bound = false;
        this.audio.audioCacheService = null;
    }
}
