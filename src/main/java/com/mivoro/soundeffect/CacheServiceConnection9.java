/*
 * Tracks the binding to the cache service: on connect it stores the service from the binder, marks
 * audio.connected and calls playFile with the activity's cache file name.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection9 implements ServiceConnection {
	final Audio103516 audio;

	CacheServiceConnection9(Audio103516 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder)service).getService();
		audio.connected = true;

		audio.audioCacheService.playFile("Audio103516_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.connected = false;
		// The reference is nulled as well as the flag, so a null check on audioCacheService also
		// sees the disconnect.
		audio.audioCacheService = null;
	}
}
