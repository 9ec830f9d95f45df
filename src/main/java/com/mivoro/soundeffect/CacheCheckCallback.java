/*
 * Runs on the main thread after CheckFileTask. It updates the entry before broadcasting, so a
 * receiver reacting to DELETED already finds the entry not cached and READY.
 */
package com.mivoro.soundeffect;

/**
 * Applies the result of CheckFileTask to the service's map: a deleted file leaves the entry not
 * cached with status READY and is broadcast as DELETED; otherwise an ERROR is broadcast.
 */
final class CacheCheckCallback {
	private final AudioCacheService service;
	private final String fromUri;
	private final String path;

	CacheCheckCallback(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	void onFileChecked(boolean deleted) {
		if (deleted) {
			service.setCached(fromUri, false);
			service.setStatus(fromUri, CacheState.READY);
			service.broadcastDeleted(fromUri, path);
		} else {
			// The entry is left as it was when the file could not be removed.
			service.broadcastErrorMessage(fromUri, "Cannot delete " + path);
		}
	}
}
