/*
 * Loads, expands and saves a shared playlist on an IntentService worker thread, and reports each
 * outcome by broadcast. onHandleIntent sends LOAD through loadPlaylist, which reads a cache file
 * and checks its age. EXPAND rebuilds the static currentPlaylist with tracks from four
 * string-array resources, and SAVE, or EXPAND with its save flag, writes the playlist through
 * savePlaylist. Every step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, where the static readStatus helpers can read it from any Context. CANCEL is
 * handled in onStartCommand on the main thread, which flags the service and the live store or
 * builder and then stops the service.
 */
package com.mivoro.soundeffect;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio103514_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivoro.soundeffect.Audio103514.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivoro.soundeffect.Audio103514.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivoro.soundeffect.Audio103514.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivoro.soundeffect.Audio103514.PlaylistManager.action.CANCEL";

    /**
     * LOADED and SAVED carry EXTRA_FILENAME, EXPANDED carries EXTRA_PLAYLIST_ID, and NOT_LOADED
     * and ERROR carry EXTRA_STATUS holding the status name at send time.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivoro.soundeffect.Audio103514.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivoro.soundeffect.Audio103514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivoro.soundeffect.Audio103514.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivoro.soundeffect.Audio103514.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivoro.soundeffect.Audio103514.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivoro.soundeffect.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivoro.soundeffect.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Each class keeps its last status in its own preferences file, as a PlaylistStatus name under
     * PREF_KEY_STATUS.
     */
    public static final String PREFS_NAME = "com.mivoro.soundeffect.Audio103514.PlaylistManager";
    public static final String PREF_KEY_STATUS = "STATUS";

    /**
     * One day: 24*60*60*1000 = 86,400,000 ms, small enough for the int multiplication before it
     * widens to long.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

    /**
     * Static, so it outlives a service instance; EXPAND and SAVE use whatever it holds when their
     * intent is handled, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns them while onStartCommand and onDestroy read them
     * on the main thread to cancel work in progress.
     */
    private volatile PlaylistCache playlistStore = null;
    private volatile PlaylistBuilder playlistExpander = null;

    /**
     * Only ever set to true, so after a CANCEL, a later LOAD or EXPAND in this instance that
     * reaches its cancel check reports as cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when it loaded and is fresh enough. Otherwise it returns
     * null, having set NOT_FOUND, STALE or ERROR_LOADING. After a cancelled store, the status
     * stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long now = System.currentTimeMillis();
        Playlist playlist = null;

        // Assigned to the field before readFile so that a CANCEL or onDestroy can mark this store
        // CANCELLED during the read.
        playlistStore = new PlaylistCache();

        if (playlistStore != null) {
            try {
                playlistStore.readFile(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {

                    // Example: with maxAgeMillis 86,400,000, a timestamp 90,000,000 ms old fails
                    // the check below and sets STALE; a timestamp ahead of the clock gives a
                    // negative age and is treated the same way.
                    long creationTimeMillis = playlistStore.timestamp;
                    long ageMillis = now - creationTimeMillis;

                    // A non-positive maximum age accepts any stored playlist
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE)
                        ;
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Works from any ContextWrapper without the service running; it returns UNKNOWN if nothing is
     * stored, and valueOf throws IllegalArgumentException for a string that names no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            String statusStr = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio103514_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from writeFile all fall through
     * to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistStore lets a CANCEL mark this save CANCELLED, while onDestroy
            // leaves it alone because the status is SAVING.
            playlistStore = new PlaylistCache(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first so that broadcasts built next read the new value, then persists it with
     * commit(), which writes synchronously so readStatus sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the failure status first; a null filename or
     * playlistId is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio103514_PlaylistManager() {
        super("Audio103514_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store used for saving is left running so the write is not abandoned; a loading store
        // that is still pending or running is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null
                    && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = TaskState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within one instance; each sets an in-progress status before working so the static
     * helpers can report it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist result = loadPlaylist(filename, maxAgeMilliSecs);

                    // The result is dropped as cancelled if the flag is set, if the store was
                    // cancelled, or if a builder left in playlistExpander by an earlier EXPAND was
                    // cancelled; currentPlaylist then keeps its old value.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (result != null) {
                            if (result != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Carries whatever status loadPlaylist left, so receivers can tell
                            // NOT_FOUND apart from STALE or ERROR_LOADING.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus. CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Needs a playlist already set by LOAD or setCurrentPlaylist; without one,
                // ERROR_EXPANDING is broadcast with no filename or playlist id.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    Playlist result = null;
                    final String playlistId = playlist.getFolder();
                    // An absent id defaults to 0, which getStringArray cannot resolve and answers
                    // with Resources.NotFoundException, so callers pass all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist still runs and reports ERROR_SAVING; only an empty filename
                    // skips the save.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getFolder());
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before the arrays are read so that a CANCEL
                            // during addTracks or build can reach it; it copies folder, title,
                            // description, category, fetch mode and creation time from the current
                            // playlist.
                            playlistExpander = new PlaylistBuilder(
                                    playlist.getFolder(), playlist.getTitle());

                            if (playlistExpander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                                result = (playlistExpander.setDescription(playlist.getDescription())
                                        .setCategory(playlist.getCategory()).setFetchMode(playlist.getFetchMode()).setCreationTime(playlist.getCreationTime())
                                        .addTracks(filenames, titles, descriptions, trackTypeStrings)
                                ).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during the build reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        // EXPANDED is set and broadcast before the optional save, which then moves
                        // the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus. EXPANDED);
                        if (result != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.getFolder());
                            sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Note that ACTION_CANCEL should be handled via onStartCommand() not this method!
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy. stopSelf leads to onDestroy, and super still queues the CANCEL intent,
     * whose branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
