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
        // The binder must be a ServiceBinder holding an AudioCacheService, or the cast throws.
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        // Set on connect and cleared on disconnect.
        this.activity.pendingRestore = true;
        this.activity.cacheService.playFile("Audio103513_cache.dat");
        Audio103513.currentPosition();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // The cacheService field is not cleared here.
        this.activity.pendingRestore = false;
        Audio103513.onCacheDisconnected(this.activity);
        Audio103513.currentPosition();
    }
}
