/*
 * Checks StreamInfoTask in two ways: its static parse on raw status pages, and doInBackground
 * against loopback HTTP servers. After each fetch the test asks Audio103498.isNewHtml whether the
 * url was recorded as one not to ask again. Each server binds port 0, so the system picks a free
 * port, and each is stopped in a finally block.
 */
package com.mivoro.soundeffect;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The 7.html status line and which failures mark a stream's url as bad. */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

    @Test
    public void parsesTheStatusLine() {
        // The numbers map in order to current, status, peak, max, unique and bitrate. Everything
        // after the sixth comma becomes the song title, so the comma inside it survives and &amp;
        // is unescaped.
        StreamMetadata metadata = StreamInfoTask.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>7,0,31,250,5,64,A, B &amp; C</body></html>");
        assertEquals(7, metadata.getCurrentListeners());
        assertEquals(0, metadata.getStreamStatus());
        assertEquals(31, metadata.getPeakListeners());
        assertEquals(250, metadata.getMaxListeners());
        assertEquals(5, metadata.getUniqueListeners());
        assertEquals(64, metadata.getBitrate());
        assertEquals("A, B & C", metadata.getSongTitle());
        // A body without the comma list gives null, and so does a non-numeric field in the next
        // case.
        assertNull(StreamInfoTask.parse("<html><body>Server full</body></html>"));
        assertNull(StreamInfoTask.parse("<html><body>7,1,x,250,5,64,Song</body></html>"));
    }

    @Test
    public void onlyUnreadableOrLinelessPagesMarkTheUrlBad() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This page answers 200 but carries no status line, so a fetch that reaches it cannot be
        // parsed.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Server full</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port on which nothing listens, so
        // a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // No status line: -3. Nothing listening: -1. Both mark the url.
            assertFalse(fetchLeavesUrlNew(base + "/;stream.mp3"));
            assertFalse(fetchLeavesUrlNew("http://127.0.0.1:" + closedPort + "/stream"));
            // Any other answer, such as a server without the page (404), does not.
            HttpServer notFound = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            notFound.start();
            try {
                assertTrue(fetchLeavesUrlNew("http://127.0.0.1:" + notFound.getAddress().getPort() + "/stream"));
            } finally {
                notFound.stop(0);
            }
        } finally {
            server.stop(0);
        }
    }

    /** Fetches the status of a stream for Audio103498 and says whether its url may be asked again. */
    private static boolean fetchLeavesUrlNew(String url) {
        // Calling get() on the controller gives an activity whose lifecycle methods have not run,
        // which is enough to hold the set of recorded urls.
        Audio103498 audio = Robolectric.buildActivity(Audio103498.class).get();
        AudioItem item = new AudioItem(url, "Radio", "", UrlType.STREAM, null, null, null);
        // doInBackground runs on the test thread with no executor. Every failure here must return
        // the shared StreamMetadata.empty() instance, hence assertSame.
        assertSame(StreamMetadata.empty(), new StreamInfoTask(new TrackLoadListener(audio, item)).doInBackground(url));
        // isNewHtml turns false once the task has recorded the url.
        return audio.isNewHtml(url);
    }
}
