/*
 * Callback pair through which StreamInfoTask reports a stream's status. A listener must cope with
 * onError followed by onTrackReady for the same fetch.
 */
package com.mivoro.soundeffect;

/**
 * Receives the status of a live stream from StreamInfoTask. onError comes first, from the worker
 * thread; onTrackReady follows on the UI thread, with StreamMetadata.empty() after an error.
 */
public interface TrackLoadListener5 {
    void onTrackReady(StreamMetadata trackData);

    /**
     * -1: the status page could not be read; -3: it holds no status line; otherwise the HTTP
     * response code.
     */
    void onError(String source, int error);
}
