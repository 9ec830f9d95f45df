/*
 * Drives the long-press entries that set a sound as default ringtone, notification sound or alarm
 * sound, and SetRingtoneService on its own. MediaStoreProvider is registered under the media store
 * authority; it keeps each inserted row in a list and the bytes written for it in a cache file, so
 * a test can read back the folder and contents of what was stored. setsDefault selects an entry on
 * every row of every screen, pumps so the started service runs, and then checks the RINGTONE_SET
 * broadcast, the system default uri for the type and the stored bytes against the asset. Group ids
 * 1, 2 and 3 select the ringtone, notification and alarm entries.
 */
package com.mivoro.soundeffect;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The long-press entries ringtone, notification and alarm sound, and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneJobsTest {

    /**
     * Actions the service broadcasts on success and on failure; tests compare the action of the
     * latest broadcast.
     */
    private static final String RINGTONE_SET = "com.mivoro.soundeffect.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.mivoro.soundeffect.SetRingtoneService.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new provider for each test, so rows never carry over from another test.
     */
    private MediaStoreProvider store;

    @Before
    public void setUp() {
        // The host has shared storage, and a media store that keeps what is written to it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Creates the provider and registers it for MediaStore.AUTHORITY.
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // RingtoneManager adds the user id to the uri's authority; the platform strips it again.
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, store);
    }

    @Test
    public void ringtoneEntrySetsTheDefaultRingtone() throws Exception {
        // Group 1 is the ringtone entry; its copy must land under the ringtones directory.
        setsDefault(1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void notificationEntrySetsTheDefaultNotificationSound() throws Exception {
        setsDefault(2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void alarmEntrySetsTheDefaultAlarmSound() throws Exception {
        setsDefault(3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void withoutExternalStorageOnlyTheToastShows() throws Exception {
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            // Storage goes away only after launch, so the screen started normally.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            // Group 2 on row 0: the notification entry.
            activity.onContextItemSelected(entry(activity, 0, 2));
            assertEquals(screen, activity.getString(R.string.unable_to_set_no_external_storage,
                    activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
            // Launch's pump emptied the started-service queue, so anything here would have been
            // started by the selection.
            assertNull(screen, shadowOf(app).peekNextStartedService());
        }
    }

    @Test
    public void withoutTelephonyTheRingtoneEntryIsAbsent() throws Exception {
        // A phone type of NONE reports no telephony.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            // Group 1 (ringtone) is left out, while group 2 (notification) is still offered.
            assertNull(screen, entry(activity, 0, 1));
            assertNotNull(screen, entry(activity, 0, 2));
        }
    }

    @Test
    public void missingAssetIsBroadcastAsError() throws Exception {
        // An asset item named missing.wav in folder Audio103498, set as alarm sound.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem("missing.wav", "Missing", "", UrlType.ASSET, null, null, null))
                .putExtra("com.mivoro.soundeffect.SetRingtoneService.AUDIO_FOLDER", "Audio103498")
                .putExtra("com.mivoro.soundeffect.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        app.startService(intent);
        Screens.pump();
        assertEquals(ERROR, lastBroadcast());
        // The alarm default stays unset after the failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Selects the entry of the given group on each of a screen's sounds and checks the copy in the
     * media store (its bytes, its folder) and the default of the type.
     */
    private void setsDefault(int group, int type, String directory) throws Exception {
        for (String screen : Screens.ALL) {
            Activity activity = Screens.launch(screen);
            String folder = assetFolder(screen);
            // Looks the array up by name, e.g. Audio103498_track_files; entry i is the file of row
            // i.
            String[] files = activity.getResources().getStringArray(activity.getResources()
                    .getIdentifier(screen + "_track_files", "array", activity.getPackageName()));
            for (int position = 0; position < files.length; position++) {
                // onContextItemSelected returns true when the screen handled the entry.
                assertTrue(screen, activity.onContextItemSelected(entry(activity, position, group)));
                Screens.pump();
                assertEquals(screen, RINGTONE_SET, lastBroadcast());
                // Each row selected replaces the default, so it is checked after every row.
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
                assertNotNull(screen, uri);
                // The uri's id is the index of the row the service inserted, since insert appends
                // and returns size - 1.
                ContentValues row = store.rows.get((int) ContentUris.parseId(uri));
                assertEquals(screen, directory, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
                // The stored bytes equal the asset's bytes exactly.
                assertArrayEquals(screen + " " + files[position],
                        read(activity.getAssets().open(folder + "/" + files[position])),
                        read(app.getContentResolver().openInputStream(uri)));
            }
        }
    }

    /** The entry of the long-press menu Android builds for the row at position, or null. */
    static MenuItem entry(Activity activity, int position, int group) {
        ListView list = activity.findViewById(android.R.id.list);
        // The menu class Android uses for long-press menus, so the screen fills a real menu.
        ContextMenu menu = new ContextMenuBuilder(activity);
        // The menu info names the row by position, with the position also as its id, and a freshly
        // built row view as its target.
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(
                list.getAdapter().getView(position, null, list), position, position));
        // Returns the first item of the group; the screen may leave a group out, giving null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The screen's playlist folder in its assets. */
    static String assetFolder(String screen) {
        // E.g. "Audio103498" gives "Audio103498/playlist_551595_495624_103498".
        return screen + "/playlist_551595_495624_" + screen.substring("Audio".length());
    }

    private String lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Null when the app has broadcast nothing yet.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1).getAction();
    }

    private static byte[] read(InputStream in) throws IOException {
        // The stream passed in is closed when reading ends.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte blocks until read returns -1 at the end.
            for (int count; (count = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    /** The host's media store: keeps each inserted row and the file written for it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * A row's index in the list is its id in the uris handed out.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // The first insert gets id 0, the second 1, and so on.
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type stored with the row at insert.
            return rows.get((int) ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // One file per id in the provider's cache directory; a write mode from parseMode such
            // as "w" creates it, and a later read opens the same file.
            File file = new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
