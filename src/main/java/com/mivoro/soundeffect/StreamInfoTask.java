/*
 * An AsyncTask that fetches the status page of a stream's server in doInBackground, parses it into
 * StreamMetadata and delivers the result to the listener's onTrackReady on the UI thread. A
 * failure reaches the listener twice: first onError with a code, called from the background
 * thread, and then onTrackReady with StreamMetadata.empty(). Cancelling clears the listener, so
 * later calls are dropped.
 */
package com.mivoro.soundeffect;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page 7.html of the SHOUTcast server a live stream's url points at. The page
 * holds one comma-separated line: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and the current song, which may itself contain commas.
 */
public final class StreamInfoTask extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoTask {

    private TrackLoadListener5 listener;

    public StreamInfoTask(TrackLoadListener5 listener) {
        this.listener = listener;
    }

    /**
     * Returns null when the page holds no status line.
     */
    static StreamMetadata parse(String page) {
        // fromHtml strips the page's tags, leaving the bare line. The limit of 7 keeps further
        // commas inside the song, so 5,1,12,100,9,128,Artist, Title gives fields[6] as Artist,
        // Title.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Fewer than seven fields means the body is not a status line.
        if (fields.length < 7) {
            return null;
        }
        // A counter that is not a number also yields null, which the caller treats like a missing
        // line.
        try {
            return new StreamMetadata(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
                    Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reads the whole body and decodes it as UTF-8. The stream is closed even when a read fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Any failure reports an error code to the listener (unless cancelled) and yields
     * StreamMetadata.empty(), so the waiting dialog is still closed.
     */
    @Override
    protected final StreamMetadata doInBackground(String... args) {
        String source = args[0];
        int error;
        HttpURLConnection connection = null;
        try {
            // The page sits at the server's root, whatever path the stream itself has.
            connection = (HttpURLConnection) new URL(new URL(source), "/7.html").openConnection();
            // The server answers clients that are not browsers with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A response code other than 200, such as 404, is passed on unchanged as the error. -3
            // means the page parsed to nothing, and -1 means an I/O failure.
            error = connection.getResponseCode();
            if (error == HttpURLConnection.HTTP_OK) {
                StreamMetadata metadata = parse(read(connection.getInputStream()));
                if (metadata != null) {
                    return metadata;
                }
                error = -3;
            }
        } catch (IOException e) {
            error = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Copied to a local because onCancelled may clear the field on the UI thread between the
        // check and the call; the local cannot turn null in between.
        TrackLoadListener5 listener = this.listener;
        if (!isCancelled() && listener != null) {
            listener.onError(source, error);
        }
        return StreamMetadata.empty();
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(StreamMetadata metadata) {
        if (!isCancelled() && listener != null) {
            listener.onTrackReady(metadata);
        }
    }
}
