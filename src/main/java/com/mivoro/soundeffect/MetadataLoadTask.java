/*
 * Reads tags from an asset file descriptor off the UI thread and hands a TrackInfo to a callback
 * on the UI thread. readMetadata opens the descriptor's byte range with MediaMetadataRetriever and
 * fills a TrackMetadataBuilder; a null descriptor or a failure yields TrackInfo.empty().
 * Cancelling drops the callback, so no result is delivered afterwards.
 */
package com.mivoro.soundeffect;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoadTask extends AsyncTask implements TrackInfoTask {

    private TrackInfoCallback8 callback;

    public MetadataLoadTask(TrackInfoCallback8 callback) {
        this.callback = callback;
    }

    private static TrackInfo readMetadata(AssetFileDescriptor... args) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // Only args[0] is read; its offset and length let the retriever read one asset stored
        // inside a larger file.
        if (args[0] != null) {
            try {
                AssetFileDescriptor afd = args[0];
                mediaMetadataRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Artist falls back to key 13 when key 2 yields null.
                return new TrackMetadataBuilder()
                        .setTitle(mediaMetadataRetriever.extractMetadata(7))
                        .setArtist(mediaMetadataRetriever.extractMetadata(2) != null ? mediaMetadataRetriever.extractMetadata(2) : mediaMetadataRetriever.extractMetadata(13))
                        .setAlbum(mediaMetadataRetriever.extractMetadata(1))
                        .setYear(mediaMetadataRetriever.extractMetadata(8))
                        .setDuration(mediaMetadataRetriever.extractMetadata(9))
                        .setGenre(mediaMetadataRetriever.extractMetadata(6))
                        .build();
            } catch (IllegalArgumentException e) {
                // The IllegalArgumentException catch runs first, any other RuntimeException lands
                // in the next one, and both fall through to TrackInfo.empty().
                e.printStackTrace();
            } catch (RuntimeException e2) {
                e2.printStackTrace();
            } finally {
                try {
                    // Running release in finally frees the retriever whether reading succeeded or
                    // threw.
                    mediaMetadataRetriever.release();
                } catch (IOException e3) {
                    // Newer platforms declare this; the retriever is gone either way.
                    e3.printStackTrace();
                }
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        // The raw execute(afd) passes an Object[], so the descriptor is cast, not the array.
        return readMetadata ((AssetFileDescriptor) args[0]);
    }

    @Override
    protected final void onCancelled() {
        // With the callback gone, onPostExecute's null check blocks delivery.
        this.callback = null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        TrackInfo trackInfo = (TrackInfo) obj;
        if (!isCancelled() && callback != null) {
            callback.onMetadataResult(trackInfo);
        }
    }
}
