/*
 * Stores the cache service when the activity binds to it and sets serviceReady. It then calls
 * playFile with a file name tied to this activity. On disconnect it clears both the flag and the
 * reference.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceBinding implements ServiceConnection {
   final Audio103512 activity;

   CacheServiceBinding(Audio103512 activity) {
      this.activity = activity;
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder whose service is an AudioCacheService, or the casts
      // throw.
      this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.activity.serviceReady = true;
      // This call goes through the field just assigned, so the assignment must come first.
      this.activity.audioCacheService.playFile("Audio103512_cache.dat");
   }

   /**
    * Clears serviceReady and drops audioCacheService.
    */
   public final void onServiceDisconnected(ComponentName name) {
      this.activity.serviceReady = false;
      this.activity.audioCacheService = null;
   }
}
