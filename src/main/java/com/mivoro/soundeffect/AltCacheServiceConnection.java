package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Listener for the cache service connection.
 * Receives an object on connection that allows service manipulation.
 */
final class AltCacheServiceConnection implements ServiceConnection {
	final Audio103515 activity;
	AltCacheServiceConnection(Audio103515 activity) { this.activity = activity; }
	
	@Override
	public void onServiceConnected(final ComponentName compName, final IBinder service) {
		// get a reference to the service
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		// cacheOnly is true while the cache service is connected and false after a disconnect.
		activity.cacheOnly = true;		
		// load the saved state from disk
		activity.audioCacheService.loadState("Audio103515_cache.dat");
		Audio103515.getSavedPosition();
	}

	@Override
	public void onServiceDisconnected(final ComponentName compName) {
		// Clears the flag and the cache state; the audioCacheService reference stays.
		activity.cacheOnly = false;
		Audio103515.clearCacheState(activity);
		Audio103515.getSavedPosition();
	}
}
