/*
 * Names the three repeat settings: none, the current track, or the whole list.
 */
package com.mivoro.soundeffect;

/**
 * Stored by name() under REPEAT_MODE, so constants must not be renamed.
 */
public enum RepeatMode {
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
