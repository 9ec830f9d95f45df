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
		// cacheService is set before cacheBound turns true, so the flag never points at a missing
		// service.
		this.activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
		this.activity.cacheBound = true;
		// The cache service gets this activity's own file name once bound.
		this.activity.cacheService.playFile("Audio103520_cache.dat");
		Audio103520.access$4800();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		// Cleared before access$7800 runs, so that call sees the service as unbound.
		this.activity.cacheBound = false;
		Audio103520.access$7800(this.activity);
		Audio103520.access$4800();
	}
}
