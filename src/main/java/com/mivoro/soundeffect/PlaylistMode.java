/*
 * Names the two play orders a playlist can use: in list order or shuffled.
 */
package com.mivoro.soundeffect;

/**
 * Play order of a playlist. Stored by name() under PLAYLIST_MODE, so constants must not be
 * renamed.
 */
public enum PlaylistMode {
	SEQUENTIAL,
	SHUFFLE
}
