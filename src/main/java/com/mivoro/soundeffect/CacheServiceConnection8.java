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
		activity.audioCacheService.loadState("Audio103514_cache.dat");
		Audio103514.getSavedPosition();
	}

	@Override
	public void onServiceDisconnected(final ComponentName compName) {
		// Clears the flag and the cache state; the audioCacheService reference is kept.
		activity.cacheBound = false;
		Audio103514.clearCacheState(activity);
		Audio103514.getSavedPosition();
	}
}
