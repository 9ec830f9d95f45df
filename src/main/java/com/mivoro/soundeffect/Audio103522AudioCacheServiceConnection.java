/*
 * Binds Audio103522 to AudioCacheService. On connect it stores the service, sets unusedFlag2 and
 * asks the service to play this activity's cache file; losing the service's process resets both.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio103522AudioCacheServiceConnection implements ServiceConnection {
    final Audio103522 audio;
    
    Audio103522AudioCacheServiceConnection(Audio103522 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.unusedFlag2 = true;
        // Each activity passes its own file name, so the screens do not share one.
        this.audio.audioCacheService.playFile("Audio103522_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Called only when the service's process ends, not on unbind.
        this.audio.unusedFlag2 = false;
        // The reference is cleared along with the flag, so neither one still points at the lost
        // service.
        this.audio.audioCacheService = null;
    }
}
