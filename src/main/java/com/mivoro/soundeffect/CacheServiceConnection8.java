package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Listener for the cache service connection.
 * Receives an object on connection that allows service manipulation.
 */
final class CacheServiceConnection8 implements ServiceConnection {
	final Audio103514 activity;
	CacheServiceConnection8(Audio103514 activity) { this.activity = activity; }
	
	@Override
	public void onServiceConnected(final ComponentName compName, final IBinder service) {
		// get a reference to the service
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheBound = true;		
		// load the saved state from disk
		activity.audioCacheService.playFile("Audio103514_cache.dat");
	}

	@Override
	public void onServiceDisconnected(final ComponentName compName) {
		// Clears the flag and drops the audioCacheService reference.
		activity.cacheBound = false;
		activity.audioCacheService = null;
	}
}
