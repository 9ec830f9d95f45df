/*
 * A stored name missing from this enum makes CacheState.valueOf throw, and AudioCacheLoader then
 * broadcasts ERROR.
 */
package com.mivoro.soundeffect;

/**
 * Download state of a cache entry, then the playback marks the cache tasks set for the current
 * item. Broadcast and stored by name(), so constants must not be renamed.
 */
public enum CacheState {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	READY,
	CANCELLED,
	ERROR,
	PLAYING,
	STREAMING,
	PAUSED,
	STOPPED
}
