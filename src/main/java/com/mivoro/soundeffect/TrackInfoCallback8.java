/*
 * A single-method callback; RemoteInfoCallback implements it to fill and show the info dialog.
 */
package com.mivoro.soundeffect;

/**
 * Receives the tags read by MetadataLoadTask or RemoteInfoTask, on the UI thread.
 */
public interface TrackInfoCallback8 {
    void onMetadataResult(TrackInfo trackInfo);
}
