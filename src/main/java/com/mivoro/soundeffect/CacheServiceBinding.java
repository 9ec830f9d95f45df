package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceBinding implements ServiceConnection {
   final Audio103512 activity;

   CacheServiceBinding(Audio103512 activity) {
      this.activity = activity;
   }

   /**
    * Marks the cache service ready and loads it from a file name specific to this activity class.
    */
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.activity.serviceReady = true;
      this.activity.cacheService.playFile("Audio103512_cache.dat");
      Audio103512.access$4800();
   }

   /**
    * Clears serviceReady; cacheService keeps its reference.
    */
   public final void onServiceDisconnected(ComponentName name) {
      this.activity.serviceReady = false;
      Audio103512.access$7800(this.activity);
      Audio103512.access$4800();
   }
}
