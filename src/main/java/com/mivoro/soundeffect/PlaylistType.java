/*
 * Has a single constant, so every PlaylistType value is AUTOMATIC.
 */
package com.mivoro.soundeffect;

/**
 * How a playlist is fetched; the builder is given it and the json keeps it.
 */
public enum PlaylistType {
	AUTOMATIC
}
