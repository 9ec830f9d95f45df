package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioPlaylistCacheConnection implements ServiceConnection {
	final Audio103520 activity;

	AudioPlaylistCacheConnection(Audio103520 audioPlaylist) {
		this.activity = audioPlaylist;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		// cacheService is set before cacheServiceBound turns true, so the flag never points at a missing
		// service.
		this.activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
		this.activity.cacheServiceBound = true;
		// The cache service gets this activity's own file name once bound.
		this.activity.cacheService.playFile("Audio103520_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		// The flag is cleared and the service reference dropped.
		this.activity.cacheServiceBound = false;
		this.activity.cacheService = null;
	}
}
