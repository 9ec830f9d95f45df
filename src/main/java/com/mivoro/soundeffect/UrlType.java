/*
 * Enum of url kinds. The lower-case track_types names map onto it by upper-casing them.
 */
package com.mivoro.soundeffect;

import java.util.Locale;

/**
 * What an item's url points at. The track_types arrays hold the lower-case names ("asset",
 * "remote_file", "stream"), and the playlist json stores name().
 */
public enum UrlType {
	/** A file inside the playlist's asset folder. */
	ASSET,
	/** A remote file, which the audio cache may download. */
	REMOTE_FILE,
	/** A live stream: no finite file, and Shoutcast metadata instead of file tags. */
	STREAM;

	/**
	 * Parses a track_types entry such as "asset".
	 */
	static UrlType fromTrackType(String trackType) {
		// Locale.US keeps the upper-casing independent of the device language. An unknown name
		// makes valueOf throw IllegalArgumentException, and a null name throws
		// NullPointerException.
		return valueOf(trackType.toUpperCase(Locale.US));
	}

	public boolean isStream() {
		return this == STREAM;
	}
}
