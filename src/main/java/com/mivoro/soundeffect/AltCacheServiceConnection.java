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
		// cacheServiceBound is true while the cache service is connected and false after a disconnect.
		activity.cacheServiceBound = true;		
		// load the saved state from disk
		activity.audioCacheService.playFile("Audio103515_cache.dat");
	}

	@Override
	public void onServiceDisconnected(final ComponentName compName) {
		// Clears the flag and drops the audioCacheService reference.
		activity.cacheServiceBound = false;
		activity.audioCacheService = null;
	}
}
