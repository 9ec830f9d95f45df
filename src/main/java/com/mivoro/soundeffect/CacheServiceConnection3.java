package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the audio cache service.
 */
final class CacheServiceConnection3 implements ServiceConnection {
	final Audio103508 audio;
	
	CacheServiceConnection3(Audio103508 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		audio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		// autoPlayPending is true from connect until disconnect.
		audio.autoPlayPending = true;
		audio.audioCacheService.playFile("Audio103508_cache.dat");
	}
	
	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// On disconnect the flag is cleared and the activity's cache service is dropped.
		audio.autoPlayPending = false;
		audio.audioCacheService = null;
	}
}
