/*
 * Checks the player controls of every screen end to end: each test launches each screen in
 * Screens.ALL, acts only through its list, buttons, seek bar and options menu, and reads the
 * result back from the shared AudioService and from the views. Every action helper ends with
 * Screens.pump, so started services and queued main-looper work have run before the next
 * assertion. A sound's end is reached by idling the main looper for Screens.SOUND_MS, the length
 * the host MediaPlayer reports for every source. assertShuffle and assertRepeat check an indicator
 * icon and then play tracks through, so a mode must change playback and not just the icon.
 */
package com.mivoro.soundeffect;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playback jobs of every screen, driven through its own views and menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    @Test
    public void tappingRowPlaysThatSound() throws Exception {
        // Each iteration relaunches, and Screens.launch destroys and replaces the services of the
        // previous launch, so every screen starts from a fresh AudioService.
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            tapRow(activity, 1);
            assertPlaying(activity, 1);
            // The play button is hidden once a sound plays; assertPlaying has already checked that
            // pause shows in its place.
            assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        }
    }

    @Test
    public void pauseBlinksTimeAndPlayResumes() throws Exception {
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            AudioService service = Screens.service(AudioService.class);
            tapRow(activity, 1);
            // Lets 100 ms of playback pass before pausing, so the pause happens mid-sound and not
            // at its start.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            click(activity, R.id.pause);
            assertEquals(screen, PlayerState.Paused, service.getPlayerState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
            // Position at the moment of pausing; resuming must carry on from here and not go back.
            int position = service.getCurrentPosition();
            View time = activity.findViewById(R.id.time_current);
            // The elapsed time blinks while paused: after 500 ms its visibility must have flipped
            // and after another 500 ms flipped back, which a toggle every 500 ms satisfies.
            int shown = time.getVisibility();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertNotEquals(screen, shown, time.getVisibility());
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(screen, shown, time.getVisibility());

            click(activity, R.id.play);
            assertPlaying(activity, 1);
            // At least the paused position, so play resumed the sound rather than restarting it
            // from zero.
            assertTrue(screen, service.getCurrentPosition() >= position);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Once playing again the blinking stops and the time stays visible.
            assertEquals(screen, View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void nextAndPreviousMoveAlongTheList() throws Exception {
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            // Starting at row 0 keeps next and previous inside the list: next gives row 1,
            // previous returns to row 0, which needs at least two rows.
            tapRow(activity, 0);
            click(activity, R.id.next);
            assertPlaying(activity, 1);
            click(activity, R.id.prev);
            assertPlaying(activity, 0);
        }
    }

    @Test
    public void stopMenuItemStops() throws Exception {
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            tapRow(activity, 0);
            // clickMenuItem returns true only when the menu handled the item, so a missing stop
            // entry fails here.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
            Screens.pump();
            assertEquals(screen, PlayerState.Stopped, Screens.service(AudioService.class).getPlayerState());
            // Stopping clears the title and puts the elapsed time back to "0:00".
            assertEquals(screen, "", text(activity, R.id.track_title));
            assertEquals(screen, "0:00", text(activity, R.id.time_current));
            assertEquals(screen, View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        }
    }

    @Test
    public void seekBarMovesPositionAndShowsElapsedTime() throws Exception {
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            AudioService service = Screens.service(AudioService.class);
            // Replaces the SOUND_MS info that launch installed, so the sound tapped next lasts
            // 120000 ms; it has to come after launch, which would reset it, and the next
            // iteration's launch resets it again.
            ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(120000, 0));
            tapRow(activity, 0);
            SeekBar seekBar = activity.findViewById(R.id.seekbar);
            // The seek bar's range is the sound's duration in milliseconds.
            assertEquals(screen, 120000, seekBar.getMax());
            // A press and release at three quarters of the width aims near 90000 of 120000 ms; the
            // check only asks for between 60000 and 120000, leaving room for the bar's padding.
            touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() * 3 / 4);
            touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() * 3 / 4);
            Screens.pump();
            int position = service.getCurrentPosition();
            assertTrue(screen + " at " + position, position > 60000 && position < 120000);
            // After the seek the bar's progress and the service position agree exactly.
            assertEquals(screen, seekBar.getProgress(), position);
            assertEquals(screen, TimeFormatter.format(position), text(activity, R.id.time_current));
            // One second of playback later the label must show the position one second on, which
            // checks the periodic update as well as the seek.
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            assertEquals(screen, TimeFormatter.format(position + 1000), text(activity, R.id.time_current));
        }
    }

    @Test
    public void shuffleIndicatorAndMenuSetIconAndPlayOrder() throws Exception {
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            assertShuffle(activity, false);
            // The indicator box and the menu entries each switch shuffle; every assertShuffle call
            // plays the whole list, so each switch must reach the play order.
            click(activity, R.id.indicator_shuffle_box);
            assertShuffle(activity, true);
            click(activity, R.id.indicator_shuffle_box);
            assertShuffle(activity, false);
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            assertShuffle(activity, true);
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
            assertShuffle(activity, false);
        }
    }

    @Test
    public void repeatIndicatorAndMenuSetIconAndTrackEnd() throws Exception {
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            assertRepeat(activity, RepeatMode.OFF);
            // Each tap on the repeat box steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF; the
            // menu entries then set each mode directly.
            click(activity, R.id.indicator_repeat_box);
            assertRepeat(activity, RepeatMode.ONE_TRACK);
            click(activity, R.id.indicator_repeat_box);
            assertRepeat(activity, RepeatMode.ALL_TRACKS);
            click(activity, R.id.indicator_repeat_box);
            assertRepeat(activity, RepeatMode.OFF);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
            assertRepeat(activity, RepeatMode.ONE_TRACK);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            assertRepeat(activity, RepeatMode.ALL_TRACKS);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
            assertRepeat(activity, RepeatMode.OFF);
        }
    }

    /** The icon shows the mode, and from the first track of the play order each end plays the next in it. */
    private static void assertShuffle(Activity activity, boolean on) throws Exception {
        assertIcon(activity, R.id.indicator_shuffle, on ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off);
        // The service's own playlist, read so the test can see order, the list of row indexes in
        // the order tracks will play.
        Playlist playlist = Screens.service(AudioService.class).getPlaylist();
        // Sequential order is the row indexes 0 to size - 1.
        List<Integer> listOrder = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            listOrder.add(i);
        }
        // A draw that happens to be the list order would not tell shuffle from sequential.
        while (on && playlist.order.equals(listOrder)) {
            playlist.shuffle();
        }
        // With shuffle off the tracks must follow the list itself.
        List<Integer> order = on ? playlist.order : listOrder;
        // Start at the first track of the expected order; each endTrack must then move to the next
        // entry of it.
        tapRow(activity, order.get(0));
        for (int i = 1; i < order.size(); i++) {
            endTrack();
            assertPlaying(activity, order.get(i));
        }
        // Repeat is off at this point, so ending the last track of the order stops the player.
        endTrack();
        assertEquals(PlayerState.Stopped, Screens.service(AudioService.class).getPlayerState());
    }

    /** The icon shows the mode, and the end of the last track plays it again, wraps or stops. */
    private static void assertRepeat(Activity activity, RepeatMode mode) throws Exception {
        assertIcon(activity, R.id.indicator_repeat, mode == RepeatMode.OFF ? R.drawable.ic_indicator_repeat_off
                : mode == RepeatMode.ONE_TRACK ? R.drawable.ic_indicator_repeat_one : R.drawable.ic_indicator_repeat_all);
        // Index of the last row, e.g. 4 for a five-row list.
        int last = ((ListView) activity.findViewById(android.R.id.list)).getCount() - 1;
        tapRow(activity, last);
        endTrack();
        if (mode == RepeatMode.OFF) {
            assertEquals(PlayerState.Stopped, Screens.service(AudioService.class).getPlayerState());
        } else {
            // With five rows, ONE_TRACK must replay row 4 and ALL_TRACKS must wrap to row 0.
            assertPlaying(activity, mode == RepeatMode.ONE_TRACK ? last : 0);
        }
    }

    private static void assertIcon(Activity activity, int view, int icon) {
        ImageView indicator = activity.findViewById(view);
        // Drawables are compared by the resource id they were created from, since the Drawable
        // objects themselves differ.
        assertEquals(icon, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    }

    /** The service plays the row's sound (not yet at its end), the title shows it and the pause button is up. */
    private static void assertPlaying(Activity activity, int row) {
        AudioService service = Screens.service(AudioService.class);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(PlayerState.Playing, service.getPlayerState());
        // The service's current item is the same item the list holds at that row.
        assertEquals(list.getItemAtPosition(row), service.getCurrentItem());
        assertTrue(service.getCurrentPosition() < Screens.SOUND_MS);
        String title = text(activity, R.id.track_title);
        // The row text is its visible texts joined by " | ", so the title must be non-empty and
        // start the row, as a row's first text does.
        assertTrue(title.length() > 0 && Screens.rows(list).get(row).startsWith(title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    private static void endTrack() throws Exception {
        // Idles exactly the length every sound has, so the current one reaches its end; pump then
        // runs the work that end queued.
        ShadowLooper.idleMainLooper(Screens.SOUND_MS, TimeUnit.MILLISECONDS);
        Screens.pump();
    }

    private static void tapRow(Activity activity, int row) throws Exception {
        // Goes through the list's item click listener as a user's tap would.
        shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(row);
        Screens.pump();
    }

    private static void click(Activity activity, int id) throws Exception {
        // performClick runs the view's click listener.
        activity.findViewById(id).performClick();
        Screens.pump();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; y is the vertical middle of the view and no meta
        // keys are set.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // The event is returned to the pool once the view has handled it.
        event.recycle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
