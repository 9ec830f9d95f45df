/*
 * Binds Audio103509 to its AudioCacheService. On connect it stores the service taken from the
 * binder, marks the link as up and asks the service to play a fixed cache file. On disconnect it
 * clears both the flag and the reference.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
    final com.mivoro.soundeffect.Audio103509 activity;

    CacheServiceConnection4(com.mivoro.soundeffect.Audio103509 audio103509) {
        activity = audio103509;
    }

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                com.mivoro.soundeffect.Audio103509 audio103509 = activity;
                // The binder must be a ServiceBinder whose getService result is an
                // AudioCacheService; any other binder makes these casts throw ClassCastException.
                com.mivoro.soundeffect.AudioCacheService audiocacheservice = (com.mivoro.soundeffect.AudioCacheService)((com.mivoro.soundeffect.ServiceBinder)ibinder).getService();
                audio103509.audioCacheService = audiocacheservice;
                activity.cacheServiceConnected = true;
                activity.audioCacheService.playFile("Audio103509_cache.dat");
                com.mivoro.soundeffect.Audio103509 modeReader = activity;
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Clearing the reference matters because CacheSyncTask2 returns early when
                // audioCacheService is null, so no sync runs against a lost service.
                activity.cacheServiceConnected = false;
                activity.audioCacheService = null;
                com.mivoro.soundeffect.Audio103509 audio103509 = activity;
            }
        }
