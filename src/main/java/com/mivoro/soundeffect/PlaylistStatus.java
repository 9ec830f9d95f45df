/*
 * Lists the stages of loading, expanding and saving a playlist; loading and expanding can each end
 * in an error or a cancel, while saving can only end in an error.
 */
package com.mivoro.soundeffect;

/**
 * Status of a playlist manager, stored by name() under STATUS and broadcast the same way, so
 * constants must not be renamed.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
