/*
 * Holds a single constant, STREAM, so STREAM is the only value the preference can take.
 */
package com.mivoro.soundeffect;

/**
 * The player-type preference.
 */
public enum PlayerType {
	STREAM
}
