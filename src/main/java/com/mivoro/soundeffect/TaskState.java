/*
 * Lists one waiting state, one running state and three end states.
 */
package com.mivoro.soundeffect;

/**
 * Progress of a cancellable playlist task (PlaylistCache, PlaylistBuilder).
 */
public enum TaskState {
	PENDING,
	RUNNING,
	FINISHED,
	FAILED,
	CANCELLED
}
