/*
 * Holds constant switches for the caching code; both return true, so a check on either always
 * passes.
 */
package com.mivoro.soundeffect;

/**
 * The cache-policy flags. They are fixed settings: nothing in the app changes them.
 */
final class PreferenceFlags {
	/**
	 * Private, so the class is never instantiated; its members are all static.
	 */
	private PreferenceFlags() {
	}

	/**
	 * The master caching switch: downloads into the cache, deletes from it, and keeps entries
	 * marked cached.
	 */
	static boolean isCacheEnabled() {
		return true;
	}

	/**
	 * Lets the cache tasks start the download of queued remote items.
	 */
	static boolean isPrefetchEnabled() {
		return true;
	}
}
