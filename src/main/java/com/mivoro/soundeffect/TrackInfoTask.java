/*
 * Only cancellation is exposed, so a screen can stop a fetch without knowing the task's class.
 */
package com.mivoro.soundeffect;

/**
 * The running track-info fetch a screen keeps, so that it can be cancelled. AsyncTask's own
 * cancel(boolean) implements it.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
