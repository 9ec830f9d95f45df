/*
 * The four states of the player; a Playlist starts Stopped, and PlaylistAdapter draws icons for
 * Playing and Paused.
 */
package com.mivoro.soundeffect;

/**
 * State of the audio service's player, broadcast by name().
 */
public enum PlayerState {
	Preparing,
	Stopped,
	Playing,
	Paused
}
