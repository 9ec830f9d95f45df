/*
 * Binds the Audio103521 activity to AudioCacheService. On connect it stores the service, sets
 * serviceReady and asks the service to play this activity's cache file; losing the service's
 * process resets both.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio103521CacheServiceConnection implements ServiceConnection {
    final Audio103521 audio;
    
    Audio103521CacheServiceConnection(Audio103521 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.serviceReady = true;
        // Each activity passes its own file name, so the screens do not share one.
        this.audio.audioCacheService.playFile("Audio103521_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Called only when the service's process ends, not on unbind.
        this.audio.serviceReady = false;
        // The reference is cleared along with the flag, so neither one still points at the lost
        // service.
        this.audio.audioCacheService = null;
    }
}
