/*
 * Runs as an AsyncTask. doInBackground opens the url passed as the first argument with
 * MediaMetadataRetriever and builds a TrackInfo from its tags. onPostExecute then hands the result
 * to the callback on the UI thread, unless the task was cancelled. The retriever is released on
 * every path, and a failure comes back as TrackInfo.empty() rather than an exception.
 */
package com.mivoro.soundeffect;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote sound file by its url, as MetadataLoadTask does for an asset.
 */
public final class RemoteInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {

    private TrackInfoCallback8 callback;

    public RemoteInfoTask(TrackInfoCallback8 callback) {
        this.callback = callback;
    }

    /**
     * Any failure while reading yields TrackInfo.empty().
     */
    @Override
    protected final TrackInfo doInBackground(String... args) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            try {
                // The two-argument form with an empty header map reads the url over the network,
                // which is why this work runs in the background.
                mediaMetadataRetriever.setDataSource(args[0], new HashMap<String, String>());
                // Artist falls back to a second key when the first returns null.
                return new TrackMetadataBuilder()
                        .setTitle(mediaMetadataRetriever.extractMetadata(7))
                        .setArtist(mediaMetadataRetriever.extractMetadata(2) != null ? mediaMetadataRetriever.extractMetadata(2) : mediaMetadataRetriever.extractMetadata(13))
                        .setAlbum(mediaMetadataRetriever.extractMetadata(1))
                        .setYear(mediaMetadataRetriever.extractMetadata(8))
                        .setDuration(mediaMetadataRetriever.extractMetadata(9))
                        .setGenre(mediaMetadataRetriever.extractMetadata(6))
                        .build();
            } finally {
                mediaMetadataRetriever.release();
            }
        } catch (IOException | RuntimeException e) {
            // The finally block sits inside this try, so an exception thrown while reading or
            // while releasing ends up here as well.
            e.printStackTrace();
            return TrackInfo.empty();
        }
    }

    @Override
    protected final void onCancelled() {
        // Dropping the callback keeps a late result from being delivered after cancel.
        this.callback = null;
    }

    @Override
    protected final void onPostExecute(TrackInfo trackInfo) {
        // The field checked here is the one onCancelled clears, so a result that finishes after a
        // cancel is dropped.
        if (!isCancelled() && callback != null) {
            callback.onMetadataResult(trackInfo);
        }
    }
}
