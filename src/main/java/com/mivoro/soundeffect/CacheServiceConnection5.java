/*
 * Binds Audio103510 to its AudioCacheService. On connect it stores the service from the binder,
 * sets serviceBound and tells the service to play a fixed cache file. On disconnect it resets
 * serviceBound and drops the reference.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5 implements ServiceConnection {
    final com.mivoro.soundeffect.Audio103510 activity;

    CacheServiceConnection5(com.mivoro.soundeffect.Audio103510 audio103510) {
        activity = audio103510;
    }

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                com.mivoro.soundeffect.Audio103510 audio103510 = activity;
                // Works only with a ServiceBinder wrapping an AudioCacheService; any other binder
                // type fails these casts with ClassCastException.
                com.mivoro.soundeffect.AudioCacheService audiocacheservice = (com.mivoro.soundeffect.AudioCacheService)((com.mivoro.soundeffect.ServiceBinder)ibinder).getService();
                audio103510.audioCacheService = audiocacheservice;
                activity.serviceBound = true;
                activity.audioCacheService.playFile("Audio103510_cache.dat");
                com.mivoro.soundeffect.Audio103510 modeReader = activity;
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // The flag and the reference are reset together, so after a disconnect
                // serviceBound false always goes with a null audioCacheService.
                activity.serviceBound = false;
                activity.audioCacheService = null;
                com.mivoro.soundeffect.Audio103510 audio103510 = activity;
            }
        }
