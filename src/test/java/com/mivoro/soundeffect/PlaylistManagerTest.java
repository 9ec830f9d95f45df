/*
 * Tests Audio103498_PlaylistManager by starting it with the action intents and extras its screen
 * uses and recording every broadcast it sends back. Each action goes through send, which starts
 * the service and pumps, so when it returns the manager has handled the intent and its broadcasts
 * are in received. The current playlist is set through static methods and is reset to null before
 * every test; tests set it to play the part of the screen's playlist before a save or expand. The
 * playlist file in the app's private files is read and rewritten directly to make stale and
 * truncated cases, and PlaylistCache reads back what a save wrote.
 */
package com.mivoro.soundeffect;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Audio103498_PlaylistManager driven by the intents Audio103498 sends, and its playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Start of the manager's action and broadcast names: actions add "action.", broadcasts add
     * "broadcast.".
     */
    private static final String PREFIX = "com.mivoro.soundeffect.Audio103498.PlaylistManager.";
    /**
     * Start of every extra key the manager reads.
     */
    private static final String EXTRA = "com.mivoro.soundeffect.PlaylistManager.extra.";
    private static final String FILENAME = "Audio103498_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 ms.
     */
    private static final long ONE_DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts, as the screen's receiver gets them. */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Listens for all five broadcasts the manager can send, so received holds them in the
        // order they were sent.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Nothing kept in memory by an earlier test may answer a load; playlists here come only
        // from the file or from the test.
        Audio103498_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void loadTellsFreshStaleNotFoundAndUnreadable() throws Exception {
        // No file exists yet in a fresh app, so the load reports NOT_FOUND.
        load(ONE_DAY);
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // Saves a two-track playlist, then clears the in-memory one so the next load has to
        // rebuild it from the file.
        Audio103498_PlaylistManager.setCurrentPlaylist(assetPlaylist());
        send(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILENAME));
        Audio103498_PlaylistManager.setCurrentPlaylist(null);
        load(ONE_DAY);
        assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        // The loaded playlist has the saved tracks in their saved order.
        assertEquals(Arrays.asList("a.wav", "b.wav"), urls(Audio103498_PlaylistManager.getCurrentPlaylist()));

        // The file was written a day and an hour ago.
        JSONObject json = new JSONObject(read());
        // The timestamp becomes now minus 90000000 ms, past the 86400000 ms max age, so the same
        // file now counts as STALE.
        json.put("timestamp", System.currentTimeMillis() - ONE_DAY - 3600000L);
        write(json.toString());
        load(ONE_DAY);
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // A max age of zero turns the check off.
        load(0);
        assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);

        // A file cut short by an interrupted save ends the load, so the screen does not wait on it.
        write(json.toString().substring(0, 40));
        // Max age zero, so only the cut JSON can make this load fail.
        load(0);
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        assertFalse(Audio103498_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() throws Exception {
        // The track-less playlist Audio103498.expandPlaylist hands over.
        Audio103498_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app)
                .setFolder("Audio103498/playlist_551595_495624_103498")
                .setFetchMode(PlaylistType.AUTOMATIC)
                .setPlaylistMode(PlaylistMode.SEQUENTIAL)
                .setRepeatMode(RepeatMode.ALL_TRACKS)
                .setClassName(Audio103498.class.getName())
                .build());
        // SAVE_AFTER_EXPANDING makes the manager save right after expanding, which is why the last
        // two broadcasts are EXPANDED then SAVED.
        send(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(received.size() - 2).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(received.size() - 1).getAction());
        // The save's status replaces the expand's.
        assertEquals(PlaylistStatus.SAVED, Audio103498_PlaylistManager.getStatus(app));
        Playlist expanded = Audio103498_PlaylistManager.getCurrentPlaylist();
        // One item per entry of the screen's files array, in the array's order.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio103498_track_files)),
                urls(expanded));
        // The repeat mode of the handed-over playlist is kept through the expansion.
        assertEquals(RepeatMode.ALL_TRACKS, expanded.getRepeatMode());

        // What the save wrote reads back as the same playlist, field for field.
        PlaylistCache file = new PlaylistCache();
        file.readFile(app, FILENAME);
        assertEquals(describe(expanded), describe(file.toPlaylist(app)));
    }

    @Test
    public void cancelBeforeExpandIsReportedOnce() throws Exception {
        Audio103498_PlaylistManager.setCurrentPlaylist(assetPlaylist());
        // Screens.service returns the instance pump later hands the expand intent to, so what the
        // cancel leaves on it is in place when the expand arrives.
        Screens.service(Audio103498_PlaylistManager.class).onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        send(expandIntent());
        assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // The cancel itself broadcasts nothing and the expand sends only its one error.
        assertEquals(1, received.size());
    }

    @Test
    public void expandWithoutPlaylistIsAnError() throws Exception {
        // setUp left no current playlist, so there is nothing to expand.
        send(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);
        // The failed expand writes no file, even with saving asked for.
        assertFalse(app.getFileStreamPath(FILENAME).exists());
    }

    @Test
    public void playlistFileRoundTrip() throws Exception {
        // The items cover all three url types, and filled as well as empty album, artist and year.
        List<AudioItem> items = new ArrayList<>(Arrays.asList(
                new AudioItem("a.wav", "Low", "A low tone", UrlType.ASSET, "", "", ""),
                new AudioItem("http://127.0.0.1/b.mp3", "Far", "", UrlType.REMOTE_FILE, "Album", "Artist", "1999"),
                new AudioItem("http://127.0.0.1/live", "Live", "On air", UrlType.STREAM, "", "Artist", "")));
        Playlist playlist = new Playlist("Audio103498/playlist_551595_495624_103498", PlaylistType.AUTOMATIC,
                Audio103498.class.getName(), items, PlaylistMode.SHUFFLE, RepeatMode.ONE_TRACK);
        // A current index other than zero, so a lost index would show.
        playlist.setCurrentIndex(2);

        new PlaylistCache(playlist).writeFile(app, FILENAME);
        PlaylistCache file = new PlaylistCache();
        file.readFile(app, FILENAME);
        // writeFile stamps the file with a positive time.
        assertTrue(file.timestamp > 0);
        assertEquals(describe(playlist), describe(file.toPlaylist(app)));
    }

    /** Every field the playlist file keeps; an empty album, artist or year may come back as "". */
    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.getFolder() + "|" + playlist.getFetchMode() + "|"
                + playlist.getClassName() + "|" + playlist.getPlaylistMode() + "|" + playlist.getRepeatMode() + "|"
                + playlist.getCurrentIndex() + "|" + playlist.order);
        for (AudioItem item : playlist.items) {
            text.append("\n").append(item.getUrl()).append("|").append(item.getTitle()).append("|")
                    .append(item.getDescription()).append("|").append(item.getUrlType()).append("|")
                    .append(empty(item.getAlbum())).append("|").append(empty(item.getArtist())).append("|")
                    .append(empty(item.getYear()));
        }
        return text.toString();
    }

    private static String empty(String text) {
        return text == null ? "" : text;
    }

    /**
     * Two asset tracks, a.wav and b.wav, with no album, artist or year, played in sequence without
     * repeat.
     */
    private static Playlist assetPlaylist() {
        return new Playlist("Audio103498/playlist_551595_495624_103498", PlaylistType.AUTOMATIC,
                Audio103498.class.getName(), new ArrayList<>(Arrays.asList(
                        new AudioItem("a.wav", "A", "", UrlType.ASSET, null, null, null),
                        new AudioItem("b.wav", "B", "", UrlType.ASSET, null, null, null))),
                PlaylistMode.SEQUENTIAL, RepeatMode.OFF);
    }

    private static List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            urls.add(item.getUrl());
        }
        return urls;
    }

    private Intent expandIntent() {
        // The manager builds the items from four string arrays of the screen, passed by resource
        // id, and saves under FILENAME.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio103498_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio103498_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio103498_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio103498_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME);
    }

    private void load(long maxAgeMillisecs) throws Exception {
        // A max age of zero turns the age check off.
        send(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs));
    }

    private void send(Intent intent) throws Exception {
        // setClass sends the intent to the manager, and pump runs it before returning.
        app.startService(intent.setClass(app, Audio103498_PlaylistManager.class));
        Screens.pump();
    }

    /**
     * Checks the latest broadcast and the status the manager reports now.
     */
    private void assertLast(String broadcast, PlaylistStatus status) {
        assertEquals(PREFIX + "broadcast." + broadcast, received.get(received.size() - 1).getAction());
        assertEquals(status, Audio103498_PlaylistManager.getStatus(app));
    }

    private void write(String text) throws Exception {
        // MODE_PRIVATE replaces the whole file with text.
        try (FileOutputStream out = app.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String read() throws Exception {
        try (FileInputStream in = app.openFileInput(FILENAME)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
