/*
 * Mirrors FileDownloader progress into the service's cache map and forwards it under the service's
 * own actions. Each branch reads FROM_URI and acts only when it is non-empty and already an item
 * in the cache, so broadcasts for unknown URIs are ignored. DOWNLOADING and DOWNLOADED also relay
 * TO_PATH. DOWNLOADED marks the item cached before setting its status and passes AUTOPLAY through.
 * CANCELLED and ERROR only set the status, and ERROR also reports the error.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if ("com.mivoro.soundeffect.FileDownloader.broadcast.DOWNLOADING"
				.equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivoro.soundeffect.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (service.cache.hasItem(fromUri)) {
					String toPath = intent
							.getStringExtra("com.mivoro.soundeffect.extra.TO_PATH");
					service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
					service.broadcastDownloading(fromUri, toPath);
				}
			}
		}
		// This is a new if rather than else-if, but an intent carries one action, so the
		// DOWNLOADING and DOWNLOADED branches never both run.
		if ("com.mivoro.soundeffect.FileDownloader.broadcast.DOWNLOADED"
				.equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivoro.soundeffect.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (service.cache.hasItem(fromUri)) {
					String toPath = intent
							.getStringExtra("com.mivoro.soundeffect.extra.TO_PATH");
					service.cache.setCached(fromUri, true);
					service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(
							"com.mivoro.soundeffect.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fromUri, toPath, autoplay);
				}
			}
		} else if ("com.mivoro.soundeffect.FileDownloader.broadcast.CANCELLED"
				.equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivoro.soundeffect.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (service.cache.hasItem(fromUri)) {
					service.cache.setStatus(fromUri, CacheState.CANCELLED);
				}
			}
		} else if (("com.mivoro.soundeffect.FileDownloader.broadcast.ERROR")
				.equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivoro.soundeffect.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (service.cache.hasItem(fromUri)) {
					service.cache.setStatus(fromUri, CacheState.ERROR);
					String error = intent
							.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE");
					// An absent or empty message falls back to the generic service error
					// broadcast, which carries an empty FILE extra.
					if (error != null && error.length() > 0) {
						service.broadcastFileError(error);
					} else {
						service.broadcastError();
					}
				}
			}
		}
	}
}
