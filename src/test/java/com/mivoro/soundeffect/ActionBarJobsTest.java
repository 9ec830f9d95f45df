/*
 * Robolectric tests of the options menu and row menu on every screen in Screens.ALL. Each test
 * launches a screen through Screens.launch, drives a menu item or a row's context menu, runs the
 * main looper, and checks the resulting intent, dialog, toast or list. Share texts are built from
 * the screen's own track_titles array and the listening_to string. Refresh tests start from a
 * saved state that marks the playlist expandable; they then read back the manager's current
 * playlist and the json file it saved. Reflection reaches into ActionBarSherlock for the share
 * intent and for the refresh spinner.
 */
package com.mivoro.soundeffect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The action bar and options menu of every screen: share, refresh, About, Up. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarJobsTest {

    /**
     * Prefix of the manager's broadcast actions. Tests append broadcast.PLAYLIST_EXPANDED or
     * broadcast.ERROR to act out its replies.
     */
    private static final String MANAGER = "com.mivoro.soundeffect.Audio103498.PlaylistManager.";

    @Test
    public void shareActionCarriesNowPlayingText() throws Exception {
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            // Clicking row 1 picks that sound, and Screens.pump runs the pending work, so the
            // share text must name row 1's title.
            shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(1);
            Screens.pump();
            // Android builds the action bar's menu again.
            activity.invalidateOptionsMenu();
            // The rebuilt menu takes effect only once the main looper has run the queued work.
            ShadowLooper.idleMainLooper();
            String text = activity.getString(R.string.listening_to, titles(activity, screen)[1]);
            // The same text must appear twice: in the intent the share provider holds, and in the
            // intent started by clicking the share item.
            assertShare(screen, text, shareActionIntent(activity));
            assertTrue(screen, shadowOf(activity).clickMenuItem(R.id.share));
            assertShare(screen, text, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void longPressShareSendsTheSoundsText() throws Exception {
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            // Nothing is playing here, so the share text must follow the long-pressed row 2.
            assertShare(screen, activity.getString(R.string.listening_to, titles(activity, screen)[2]),
                    longPressShare(activity, 2));
        }
    }

    @Test
    public void shareTextShowsAlbumArtistYearAndPublicUrl() throws Exception {
        Activity activity = Screens.launch("Audio103498");
        // A playlist whose items carry their tags, as the manager hands it over.
        Audio103498_PlaylistManager.setCurrentPlaylist(new Playlist("Audio103498/playlist_551595_495624_103498",
                PlaylistType.AUTOMATIC, Audio103498.class.getName(), new ArrayList<>(Arrays.asList(
                        new AudioItem("a.wav", "Rain", "", UrlType.ASSET, "Storms", "Mo", "1999"),
                        new AudioItem("b.wav", "Rain", "", UrlType.ASSET, "", "Mo", "1999"),
                        new AudioItem("c.wav", "Rain", "", UrlType.ASSET, "Storms", "", ""),
                        new AudioItem("d.wav", "Rain", "", UrlType.ASSET, "", "", "1999"),
                        new AudioItem("e.wav", "Rain", "", UrlType.ASSET, "", "", ""),
                        new AudioItem("http://127.0.0.1/f.mp3", "Far", "", UrlType.REMOTE_FILE, "", "Mo", ""),
                        new AudioItem("http://127.0.0.1/g.mp3", "", "", UrlType.REMOTE_FILE, "Storms", "", ""))),
                PlaylistMode.SEQUENTIAL, RepeatMode.OFF));
        // The broadcast makes the screen reload its list from the playlist just set, as after a
        // real expansion.
        activity.sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT));
        ShadowLooper.idleMainLooper();
        // Title first, then the non-empty tags joined by commas in brackets: a.wav gives "Rain
        // (Storms, Mo, 1999)", c.wav gives "Rain (Storms)", and e.wav with no tags gives just
        // "Rain". A remote file adds its url after the text. With an empty title, as for g.mp3,
        // the tags are dropped too and only the url is shared.
        String[] texts = {"Rain (Storms, Mo, 1999)", "Rain (Mo, 1999)", "Rain (Storms)", "Rain (1999)", "Rain",
                "Far (Mo) http://127.0.0.1/f.mp3", "http://127.0.0.1/g.mp3"};
        for (int position = 0; position < texts.length; position++) {
            assertShare(texts[position], activity.getString(R.string.listening_to, texts[position]),
                    longPressShare(activity, position));
        }
    }

    @Test
    public void refreshShowsSpinnerRebuildsListAndSavesFile() throws Exception {
        Activity activity = Screens.launch("Audio103498", expandableState());
        // No json file exists before the refresh, so finding one later proves that the refresh
        // wrote it.
        assertFalse(activity.getFileStreamPath("Audio103498_playlist.json").exists());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The spinner must show right after the click, before any reply from the manager is
        // handled.
        assertTrue(spinning(activity));

        // pump lets the expansion finish, after which the spinner must be gone.
        Screens.pump();
        assertFalse(spinning(activity));
        Playlist expanded = Audio103498_PlaylistManager.getCurrentPlaylist();
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows must be the very AudioItem objects of the expanded playlist, checked by
            // identity, not copies.
            assertSame(expanded.getItem(i), list.getAdapter().getItem(i));
        }
        // The expanded titles match the screen's resource array, and the saved json must read back
        // to the same titles.
        assertEquals(Arrays.asList(titles(activity, "Audio103498")), titles(expanded));
        PlaylistCache file = new PlaylistCache();
        file.readFile(activity, "Audio103498_playlist.json");
        assertEquals(titles(expanded), titles(file.toPlaylist(activity)));
    }

    @Test
    public void refreshErrorHidesSpinner() throws Exception {
        Activity activity = Screens.launch("Audio103498", expandableState());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(spinning(activity));
        // What the manager broadcasts when it cannot expand.
        activity.sendBroadcast(new Intent(MANAGER + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS", PlaylistStatus.ERROR_EXPANDING.name()));
        // Handling the ERROR broadcast must stop the spinner and keep one row per resource title.
        ShadowLooper.idleMainLooper();
        assertFalse(spinning(activity));
        assertEquals(titles(activity, "Audio103498").length,
                ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void aboutShowsNameVersionBuildAndCopyright() throws Exception {
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            assertTrue(screen, shadowOf(activity).clickMenuItem(R.id.about));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(screen, dialog instanceof AlertDialog && dialog.isShowing());
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // Title carries the app name; the version line is the versionName string rendered from
            // HTML; the build line is versionName and longVersionCode joined by a slash.
            assertEquals(screen, activity.getString(R.string.about_dialog_title, activity.getString(R.string.app_name)),
                    shadowOf((AlertDialog) dialog).getTitle().toString());
            assertEquals(screen, Html.fromHtml(activity.getString(R.string.about_dialog_app_version, info.versionName))
                    .toString(), text(dialog, R.id.app_version));
            assertEquals(screen, activity.getString(R.string.about_dialog_build_version,
                    info.versionName + "/" + info.getLongVersionCode()), text(dialog, R.id.build_version));
            String copyright = activity.getString(R.string.about_dialog_copyright, "");
            assertTrue(screen, text(dialog, R.id.copyright).matches(Pattern.quote(copyright) + "\\d{4}"));
        }
    }

    @Test
    public void upClosesScreen() throws Exception {
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            // android.R.id.home is the Up item, and handling it must finish the activity.
            assertTrue(screen, shadowOf(activity).clickMenuItem(android.R.id.home));
            assertTrue(screen, activity.isFinishing());
        }
    }

    @Test
    public void goToCurrentTrackShowsNoCurrentTrack() throws Exception {
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            // No sound has been played since launch, so the item can only show the
            // no_current_track toast.
            assertTrue(screen, shadowOf(activity).clickMenuItem(R.id.goto_current_track));
            assertEquals(screen, activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    /** The state a screen with an expandable playlist saves before Android recreates it. */
    private static Bundle expandableState() {
        Bundle state = new Bundle();
        // With these keys the launched screen offers a working refresh item, which the refresh
        // tests then click.
        state.putBoolean("NeedRefreshAction", true);
        state.putBoolean("PlaylistIsExpandable", true);
        return state;
    }

    private static void assertShare(String message, String text, Intent intent) {
        assertEquals(message, Intent.ACTION_SEND, intent.getAction());
        assertEquals(message, "text/plain", intent.getType());
        assertEquals(message, text, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Long-presses the row and picks Share in the menu Android shows; returns the started intent. */
    private static Intent longPressShare(Activity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        // Until the list is measured and laid out it has no child views, and getChildAt would
        // return null. A height of 4000 leaves room for every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        ShadowLooper.idleMainLooper();
        // Android shows the context menu as an AlertDialog. Share is found by its label, so the
        // order of entries does not matter.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int share = Screens.rows(entries).indexOf(activity.getString(R.string.audio_context_menu_share));
        entries.performItemClick(null, share, share);
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent the share action offers: the one its ActionBarSherlock provider keeps for share_history.xml. */
    private static Intent shareActionIntent(Activity activity) throws Exception {
        // The class is not public API, so it is loaded by name and its methods are made
        // accessible.
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        Method get = model.getMethod("get", android.content.Context.class, String.class);
        Method getIntent = model.getMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        // get is static, hence the null receiver. The file name picks the same model the share
        // provider uses.
        return (Intent) getIntent.invoke(get.invoke(null, activity, "share_history.xml"));
    }

    /** True while the refresh item of the action bar's menu shows the indeterminate progress. */
    private static boolean spinning(Activity activity) throws Exception {
        // getSherlock is not public, and the menu lives in the delegate's private mMenu field, so
        // both are reached through reflection.
        Method sherlock = SherlockListActivity.class.getDeclaredMethod("getSherlock");
        sherlock.setAccessible(true);
        Object delegate = sherlock.invoke(activity);
        Field menu = delegate.getClass().getDeclaredField("mMenu");
        menu.setAccessible(true);
        View view = ((Menu) menu.get(delegate)).findItem(R.id.refresh).getActionView();
        // During a refresh, the item's action view is a ViewGroup whose first child is a
        // ProgressBar; any other view means no spinner.
        return view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof ProgressBar;
    }

    private static String[] titles(Activity activity, String screen) {
        // Looks up the array named after the screen, e.g. Audio103498_track_titles. For an unknown
        // screen getIdentifier returns 0, and getStringArray then throws.
        return activity.getResources().getStringArray(activity.getResources()
                .getIdentifier(screen + "_track_titles", "array", activity.getPackageName()));
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
