/*
 * Drives the context-menu track-info action and reads the rows of dialog 2. Bundled sounds on
 * every screen get tags from Robolectric's shadow retriever, registered under the asset's
 * descriptor. Audio103498 is also fed a one-item playlist whose url points at a loopback stream
 * server or a remote file registered by url. trackInfo idles the main looper until the dialog
 * appears, because its content comes from background work. text reads a hidden row as empty, so
 * absent fields compare as "".
 */
package com.mivoro.soundeffect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Long-press → track info: dialog 2 filled with the tags of a sound or the status of a stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobsTest {

    /**
     * The expected multi-line texts are joined with the platform line separator, matching how the
     * dialog's rows are built.
     */
    private static final String LINE = System.getProperty("line.separator");

    @Test
    public void bundledSoundShowsTitleAndTags() throws Exception {
        // An asset's descriptor is known to the host's retriever by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Each screen is checked at track position 1, the same index used for files and titles.
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            String[] files = array(activity, screen, "_track_files");
            // Because of the transform, the data source key depends only on the asset's start
            // offset. Metadata registered here therefore matches the descriptor the app opens for
            // the same file.
            AssetFileDescriptor afd = activity.getAssets().openFd(RingtoneJobsTest.assetFolder(screen) + "/" + files[1]);
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Only the descriptor, offset and length were needed to build the key, so the asset
            // can be closed at once.
            afd.close();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + screen);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            Dialog dialog = trackInfo(activity, 1);
            assertEquals(screen, array(activity, screen, "_track_titles")[1], text(dialog, R.id.title_text));
            assertEquals(screen, "Artist of " + screen, text(dialog, R.id.artist_text));
            assertEquals(screen, "Album", text(dialog, R.id.album_text));
            assertEquals(screen, "1999", text(dialog, R.id.year_text));
            // A bundled sound has no stream status, so the shoutcast row stays hidden.
            assertEquals(screen, "", text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void liveStreamShowsTheServerStatusLine() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The status fields are 12 current, 1 status, 30 peak, 100 max, 9 unique and 128
            // bitrate, followed by the title "Band - Song, Live".
            byte[] page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Band - Song, Live</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            Activity activity = withItem(UrlType.STREAM,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream");
            Dialog dialog = trackInfo(activity, 0);
            // The title row shows the item's title, a blank line, then the song title from the
            // status page.
            assertEquals("Radio" + LINE + LINE + "Band - Song, Live", text(dialog, R.id.title_text));
            // Status 1 appears as the online string, and the current-listener line is formatted
            // with the current count (12) and the unique count (9).
            assertEquals(activity.getString(R.string.metadata_status_online)
                    + LINE + activity.getString(R.string.metadata_current_listeners, 12, 9)
                    + LINE + activity.getString(R.string.metadata_peak_listeners, 30)
                    + LINE + activity.getString(R.string.metadata_max_listeners, 100)
                    + LINE + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
            // The description row shows the description given to the item in withItem.
            assertEquals("On the air", text(dialog, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableStreamShowsTheEmptyResultAndIsNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // The server is bound to loopback. Its accept loop counts each connection and closes it
        // without answering, so every fetch fails.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // A server that hangs up on every request.
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        requests.incrementAndGet();
                        socket.close();
                    }
                } catch (Exception closed) {
                    // The test is over.
                }
            });
            // As a daemon the thread cannot keep the JVM alive. Closing the server socket at the
            // end of the try block makes accept throw, which ends the loop.
            thread.setDaemon(true);
            thread.start();
            Activity activity = withItem(UrlType.STREAM, "http://127.0.0.1:" + server.getLocalPort() + "/stream");
            int[] asked = new int[2];
            // The dialog is opened twice; the second opening must reuse the recorded failure
            // instead of connecting again.
            for (int i = 0; i < 2; i++) {
                Dialog dialog = trackInfo(activity, 0);
                assertEquals("Radio", text(dialog, R.id.title_text));
                // The empty status result leaves the shoutcast row hidden and the title without a
                // song line.
                assertEquals("", text(dialog, R.id.shoutcast_text));
                asked[i] = requests.get();
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Idling processes the dismissal before the next dialog is requested.
                ShadowLooper.idleMainLooper();
            }
            assertTrue(asked[0] > 0);
            // An equal count shows that the second opening made no new request.
            assertEquals(asked[0], asked[1]);
        }
    }

    @Test
    public void remoteFileShowsTheRemoteTags() throws Exception {
        String url = "http://127.0.0.1/sounds/remote.mp3";
        // The shadow retriever keys remote metadata by the url string, so no descriptor transform
        // is needed.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Activity activity = withItem(UrlType.REMOTE_FILE, url);
        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals("Remote Artist", text(dialog, R.id.artist_text));
        assertEquals("Remote Album", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
    }

    /**
     * Starts Audio103498 and hands it, as its playlist manager does after loading the saved list,
     * a playlist of one item.
     */
    private static Activity withItem(UrlType type, String url) throws Exception {
        // The screen is launched first, and then its current playlist is replaced with a single
        // item of the given type and url.
        Activity activity = Screens.launch("Audio103498");
        Audio103498_PlaylistManager.setCurrentPlaylist(new Playlist("Audio103498", PlaylistType.AUTOMATIC,
                Audio103498.class.getName(), Collections.singletonList(
                        new AudioItem(url, "Radio", "On the air", type, null, null, null)),
                PlaylistMode.SEQUENTIAL, RepeatMode.OFF));
        // The activity picks up the replaced playlist only when this broadcast reaches it, so it
        // is sent before Screens.pump runs.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.mivoro.soundeffect.Audio103498.PlaylistManager.broadcast.PLAYLIST_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        Screens.pump();
        return activity;
    }

    /** Selects track info on the row at position and waits, bounded, for dialog 2. */
    private static Dialog trackInfo(Activity activity, int position) throws Exception {
        // entry builds menu item 6 for the row at position, and the activity must report it as
        // handled.
        assertTrue(activity.onContextItemSelected(RingtoneJobsTest.entry(activity, position, 6)));
        // Polls for at most five seconds in 5 ms steps, idling the main looper each round so
        // results posted from background work are delivered.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requiring the title_text view tells dialog 2 apart from any other dialog that is
            // showing.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
        }
        throw new AssertionError("Track info dialog not shown on " + activity.getLocalClassName());
    }

    /** The text a row of the dialog shows, empty when the row is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Rows set to invisible or gone both read as "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static String[] array(Activity activity, String screen, String suffix) {
        // The array is looked up by name as screen plus suffix. getIdentifier gives 0 when no such
        // array exists, and getStringArray then throws Resources.NotFoundException.
        return activity.getResources().getStringArray(activity.getResources()
                .getIdentifier(screen + suffix, "array", activity.getPackageName()));
    }
}
