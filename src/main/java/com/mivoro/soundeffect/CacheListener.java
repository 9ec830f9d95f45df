/*
 * Called while AudioCacheMap holds its lock, on whatever thread set the status.
 */
package com.mivoro.soundeffect;

/**
 * Told by AudioCacheMap whenever the status of an entry is set.
 */
public interface CacheListener {
	void onStatusChanged(String fromUri, CacheState status);
}
