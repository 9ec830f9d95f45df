/*
 * Mutable record whose package-private fields AudioCacheMap sets and parcels. path starts as an
 * empty string rather than null, and a new entry starts with status NONE and not cached.
 */
package com.mivoro.soundeffect;

/**
 * One entry of the audio cache map. AudioCacheMap sets the fields.
 */
public class CacheItem {
	String sourcePath;
	String path = "";
	CacheState state = CacheState.NONE;
	int progress;
	boolean cached;

	CacheItem(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	/**
	 * A fresh entry with no source, not cached, status NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}

	public boolean isCached() {
		return cached;
	}

	public CacheState getState() {
		return state;
	}
}
