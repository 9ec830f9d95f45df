/*
 * Runs AudioCacheService against a local HttpServer on a free port. The service is started by
 * intent as the screens do, and its state is polled from the main looper. Each test requests a
 * download, waits with await until getStatus or isCached reaches the expected value, and checks
 * the file on disk. Every url created is recorded, so tearDown can delete the finished file and
 * its .part file at the path AudioCacheMap gives.
 */
package com.mivoro.soundeffect;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** AudioCacheService started by intent, with a local HTTP server as the remote side. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Filled in setUp with the low byte of each index, so a truncated or shifted copy fails
     * assertArrayEquals.
     */
    private static final byte[] SOUND = new byte[20000];

    private HttpServer server;
    private ExecutorService executor;
    private final List<String> uris = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Drops service instances kept from an earlier test, so cache() reaches the one this test
        // starts.
        Screens.services.clear();
        for (int i = 0; i < SOUND.length; i++) {
            SOUND[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sound.wav", exchange -> reply(exchange, 200, "audio/wav", SOUND));
        server.createContext("/missing.wav", exchange -> reply(exchange, 404, "audio/wav", new byte[0]));
        server.createContext("/page.wav", exchange -> reply(exchange, 200, "text/html", "<html/>".getBytes()));
        // Sends 1 KB every 50 ms, at most 10 s, so a download is still running when cancelled.
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Length 0 makes HttpServer use chunked transfer, since the total size is not
            // announced.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(SOUND, 0, 1024);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A cached pool runs each exchange on its own thread, so /slow.wav does not hold up other
        // requests.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // shutdownNow interrupts the sleep in /slow.wav, so a transfer still running ends with the
        // test.
        executor.shutdownNow();
        AudioCacheMap map = new AudioCacheMap();
        for (String uri : uris) {
            String path = map.getDownloadPath(uri);
            new File(path).delete();
            new File(path + ".part").delete();
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // -1 tells HttpServer there is no body, as for the 404; any other body is sent with its
        // exact length.
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        uris.add(uri);
        return uri;
    }

    /** Starts AudioCacheService the way the screens do: an explicit intent with its action. */
    private static void start(String action, String extra, String value) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The action is the AudioCache action prefix plus a name such as DOWNLOAD, and the extra
        // key is the extra prefix plus FROM_URI or FILENAME.
        Intent intent = new Intent("com.mivoro.soundeffect.AudioCache.action." + action, null,
                context, AudioCacheService.class);
        intent.putExtra("com.mivoro.soundeffect.extra." + extra, value);
        context.startService(intent);
        Screens.pump();
    }

    /** Idles the main looper until the condition holds, for at most 5 s. */
    private static void await(BooleanSupplier condition) throws Exception {
        // Downloads finish on other threads. Pumping between checks lets their posted updates
        // reach the service before the next check.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
            Screens.pump();
        }
    }

    private static AudioCacheService cache() {
        return Screens.service(AudioCacheService.class);
    }

    private String download(String path) throws Exception {
        String uri = url(path);
        start("DOWNLOAD", "FROM_URI", uri);
        return uri;
    }

    @Test
    public void downloadLeavesTheFileInTheCache() throws Exception {
        String uri = download("/sound.wav");
        await(() -> cache().getStatus(uri) == CacheState.DOWNLOADED);

        assertTrue(cache().isCached(uri));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(cache().getPath(uri)).toPath()));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = download("/sound.wav");
        await(() -> cache().isCached(uri));
        File file = new File(cache().getPath(uri));

        start("DELETE", "FROM_URI", uri);
        await(() -> !cache().isCached(uri));

        assertFalse(file.exists());
        assertEquals(CacheState.READY, cache().getStatus(uri));
    }

    @Test
    public void savedCacheLoadsBackInAFreshService() throws Exception {
        String uri = download("/sound.wav");
        await(() -> cache().isCached(uri));
        String path = cache().getPath(uri);
        // SAVE_CACHE writes the map to the named file. onDestroy and removing the instance make
        // the next start build a new service, which must take uri, path and DOWNLOADED status from
        // LOAD_CACHE alone.
        start("SAVE_CACHE", "FILENAME", "Audio103498_cache.dat");
        cache().onDestroy();
        Screens.services.remove(AudioCacheService.class);

        start("LOAD_CACHE", "FILENAME", "Audio103498_cache.dat");

        assertTrue(cache().isCached(uri));
        assertEquals(path, cache().getPath(uri));
        assertEquals(CacheState.DOWNLOADED, cache().getStatus(uri));
    }

    @Test
    public void cancelStopsTheDownloadAndCachesNothing() throws Exception {
        String uri = download("/slow.wav");
        // Waiting for DOWNLOADING makes the cancel hit a running transfer, and /slow.wav keeps it
        // running for up to 10 s.
        await(() -> cache().getStatus(uri) == CacheState.DOWNLOADING);
        String path = cache().getPath(uri);

        cache().cancelDownload(uri);
        await(() -> cache().getStatus(uri) == CacheState.CANCELLED);

        // After a cancel, neither the final file nor the .part file may remain.
        assertFalse(cache().isCached(uri));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void failedOrRefusedDownloadEndsInError() throws Exception {
        // A 404, and a 200 with a text/html content type, must both end in ERROR and leave no file
        // behind.
        for (String path : new String[] {"/missing.wav", "/page.wav"}) {
            String uri = download(path);
            await(() -> cache().getStatus(uri) == CacheState.ERROR);

            assertFalse(path, cache().isCached(uri));
            assertFalse(path, new File(cache().getPath(uri)).exists());
        }
    }
}
