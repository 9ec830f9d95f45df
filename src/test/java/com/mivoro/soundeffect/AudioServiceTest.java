/*
 * Drives AudioService directly through onStartCommand with its play, next and previous actions.
 * The playlist is the three Audio103498 sounds, in sequential order with repeat off.
 * Screens.supplyMediaInfo makes every sound last Screens.SOUND_MS under ShadowMediaPlayer, so
 * idling the main looper that long plays a track to its end. After each step the looper is idled,
 * and assertPlaying checks the state, the current item, and that the track has not yet ended.
 */
package com.mivoro.soundeffect;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules AudioService plays by: moving along the list, a track's end, a track it can't open. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        Screens.supplyMediaInfo();
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new PlaylistBuilder(service)
                .setFolder("Audio103498/playlist_551595_495624_103498")
                .setTracks(service, R.array.Audio103498_track_files, R.array.Audio103498_track_titles,
                        R.array.Audio103498_track_descriptions, R.array.Audio103498_track_types)
                .setPlaylistMode(PlaylistMode.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF)
                .build();
        service.setPlaylist(playlist);
    }

    @Test
    public void nextAndPreviousStayAtTheEndsUnlessAllTracksRepeat() {
        // With repeat OFF, next on the last track and previous on the first keep that same track
        // playing.
        play(2);
        send(service.getNextAction());
        assertPlaying(2);
        play(0);
        send(service.getPreviousAction());
        assertPlaying(0);

        // ONE_TRACK does not hold next back: from track 0 it moves on to 1.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getNextAction());
        assertPlaying(1);

        // ALL_TRACKS wraps: two nexts from 1 go 2 then 0, and previous from 0 goes back to 2.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getNextAction());
        send(service.getNextAction());
        assertPlaying(0);
        send(service.getPreviousAction());
        assertPlaying(2);
    }

    @Test
    public void nextAndPreviousFollowTheShuffledOrder() {
        // SHUFFLE is stored under PLAYLIST_MODE before applyPlaylist. order is then forced to 2,
        // 0, 1 so the steps below are predictable.
        modes().edit().putString("PLAYLIST_MODE", PlaylistMode.SHUFFLE.name()).commit();
        service.applyPlaylist();
        playlist.order.clear();
        playlist.order.addAll(Arrays.asList(2, 0, 1));
        play(2);
        // next follows order, so 2 is followed by 0. Two previous steps from 0 reach 2 and stay
        // there, since 2 is first.
        send(service.getNextAction());
        assertPlaying(0);
        send(service.getPreviousAction());
        send(service.getPreviousAction());
        assertPlaying(2);
        // 1 is last in order, so with repeat OFF next keeps 1 playing.
        play(1);
        send(service.getNextAction());
        assertPlaying(1);

        // ALL_TRACKS wraps from the last in order (1) to the first (2), and previous goes back to
        // 1.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getNextAction());
        assertPlaying(2);
        send(service.getPreviousAction());
        assertPlaying(1);
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        play(0);
        // With OFF, the end of track 0 starts track 1; ONE_TRACK then replays 1.
        endTrack();
        assertPlaying(1);

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        endTrack();
        assertPlaying(1);

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        play(2);
        // ALL_TRACKS wraps from the end of track 2 to 0, while OFF at the same point stops the
        // player.
        endTrack();
        assertPlaying(0);

        service.setRepeatMode(RepeatMode.OFF);
        play(2);
        endTrack();
        assertEquals(PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void trackThatCannotBeOpenedOrPlayedStopsAndBroadcastsError() {
        // Every data source now gets media info that fails with MEDIA_ERROR_UNKNOWN 100 ms in. The
        // same failure is checked for an asset item and a stream item.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(Screens.SOUND_MS, 0);
        failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> failing);
        service.setPlaylist(new Playlist(playlist.getFolder(), PlaylistType.AUTOMATIC, "", Arrays.asList(
                new AudioItem("missing.wav", "Missing", null, UrlType.ASSET, null, null, null),
                new AudioItem("stream.mp3", "Broken", null, UrlType.STREAM, null, null, null)),
                PlaylistMode.SEQUENTIAL, RepeatMode.OFF));
        for (int index = 0; index < 2; index++) {
            play(index);
            // Idling 100 ms reaches the scheduled error.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertEquals(PlayerState.Stopped, service.getPlayerState());
            List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // Only the latest broadcast is checked: its ERROR action and an unable_to_play_track
            // message naming that item's title.
            Intent last = sent.get(sent.size() - 1);
            assertEquals("com.mivoro.soundeffect.broadcast.ERROR", last.getAction());
            assertEquals(service.getString(R.string.unable_to_play_track, service.getPlaylist().getItem(index).getTitle()),
                    last.getStringExtra("com.mivoro.soundeffect.extra.ERROR_MESSAGE"));
        }
    }

    private void play(int index) {
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.mivoro.soundeffect.extra.TRACK_INDEX", index), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void endTrack() {
        ShadowLooper.idleMainLooper(Screens.SOUND_MS, TimeUnit.MILLISECONDS);
    }

    /** Playing that track of the list, not yet at its end. */
    private void assertPlaying(int index) {
        assertEquals(PlayerState.Playing, service.getPlayerState());
        assertEquals(playlist.getItem(index), service.getCurrentItem());
        // A position below SOUND_MS shows the track did not just end and restart.
        assertTrue(service.getCurrentPosition() < Screens.SOUND_MS);
    }

    private SharedPreferences modes() {
        // Preferences under the AudioActivity name, where the test stores the playlist mode for
        // applyPlaylist.
        return service.getSharedPreferences("com.mivoro.soundeffect.AudioActivity", Context.MODE_PRIVATE);
    }
}
