/*
 * Connects an Audio103503 activity to its AudioCacheService and keeps wasPlaying true while the
 * link is up.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio103503 activity;

    CacheServiceConnection(final Audio103503 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.wasPlaying = true;
        // This call goes through the field just assigned, so the service has to be stored before
        // playFile is called with the fixed file name.
        this.activity.audioCacheService.playFile("Audio103503_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.activity.wasPlaying = false;
        // The service reference is dropped after the connection is lost.
        this.activity.audioCacheService = null;
    }
}
