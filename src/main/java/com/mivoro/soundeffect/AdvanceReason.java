/*
 * Lists why a playlist advances; a manual advance is the only cause.
 */
package com.mivoro.soundeffect;

/**
 * Why a playlist moves to its next track.
 */
public enum AdvanceReason {
	MANUAL
}
