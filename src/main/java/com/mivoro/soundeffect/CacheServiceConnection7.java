/*
 * Tracks the cache service binding: on connect it takes the service from the binder, marks it
 * bound and asks it to play a fixed file name; on disconnect it clears both.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection {
    final Audio103513 activity;

    CacheServiceConnection7(Audio103513 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder must be a ServiceBinder, or this cast throws.
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.cacheServiceBound = true;
        this.activity.cacheService.playFile("Audio103513_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.cacheServiceBound = false;
        this.activity.cacheService = null;
    }
}
