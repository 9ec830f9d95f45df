/*
 * Stores the cache service when the activity binds to it, sets cacheServiceBound and calls
 * playFile with a file name tied to this activity. On disconnect it clears both.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {
   final Audio103511 activity;

   CacheServiceConnection6(Audio103511 activity) {
      this.activity = activity;
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder whose service is an AudioCacheService, or the casts
      // throw.
      this.activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.activity.cacheServiceBound = true;
      // This call goes through the field just assigned, so the assignment must come first.
      this.activity.cacheService.playFile("Audio103511_cache.dat");
   }

   /**
    * Clears cacheServiceBound and drops cacheService.
    */
   public final void onServiceDisconnected(ComponentName name) {
      this.activity.cacheServiceBound = false;
      this.activity.cacheService = null;
   }
}
