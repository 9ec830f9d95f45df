/*
 * Handles LOAD, EXPAND and SAVE requests for one shared playlist, one queued intent at a time on
 * an IntentService worker thread, and answers each with a broadcast. LOAD goes through
 * loadPlaylist, which reads a cache file and rejects it when it is too old. EXPAND builds a new
 * playlist from the static currentPlaylist plus four string-array resources, and SAVE, or EXPAND
 * with its save flag, writes it through savePlaylist. Each step stores a PlaylistStatus in a
 * volatile field and in private SharedPreferences, which the static readStatus helpers read from
 * any Context. CANCEL is taken in onStartCommand on the main thread, which flags the service and
 * any current store or builder and then stops the service.
 */
package com.mivoro.soundeffect;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio103515_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivoro.soundeffect.Audio103515.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivoro.soundeffect.Audio103515.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivoro.soundeffect.Audio103515.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivoro.soundeffect.Audio103515.PlaylistManager.action.CANCEL";

    /**
     * NOT_LOADED and ERROR include EXTRA_STATUS with the status name current at sending; LOADED
     * and SAVED include EXTRA_FILENAME, and EXPANDED includes EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivoro.soundeffect.Audio103515.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivoro.soundeffect.Audio103515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivoro.soundeffect.Audio103515.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivoro.soundeffect.Audio103515.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivoro.soundeffect.Audio103515.PlaylistManager.broadcast.ERROR";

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
     * Status persists per class in this preferences file, stored under PREF_KEY_STATUS as a
     * PlaylistStatus constant name.
     */
    public static final String PREFS_NAME = "com.mivoro.soundeffect.Audio103515.PlaylistManager";
    public static final String PREF_KEY_STATUS = "STATUS";

    /**
     * 24*60*60*1000 = 86,400,000 ms, one day; the product fits in int before being widened to
     * long.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

    /**
     * Kept static so it survives the service instance; EXPAND and SAVE act on its value when their
     * intent runs, and a successful LOAD or EXPAND overwrites it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile since the worker thread writes them and onStartCommand and onDestroy read them on
     * the main thread to cancel running work.
     */
    private volatile PlaylistCache playlistStore = null;
    private volatile PlaylistBuilder playlistExpander = null;

    /**
     * Never reset to false, so once a CANCEL arrives, every later LOAD or EXPAND in this instance
     * that reaches its cancel check ends as cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Yields the stored playlist only when it loaded and is within maxAgeMillis. Otherwise it
     * yields null, with NOT_FOUND, STALE or ERROR_LOADING set. A cancelled store leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long now = System.currentTimeMillis();
        Playlist playlist = null;

        // Published in the field before readFile runs, so a CANCEL or onDestroy can set this store
        // to CANCELLED mid-read.
        playlistStore = new PlaylistCache();

        if (playlistStore != null) {
            try {
                playlistStore.readFile(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {

                    // Example: maxAgeMillis 86,400,000 against a file written 90,000,000 ms ago
                    // fails the test below and gives STALE; a timestamp later than now yields a
                    // negative age and is handled the same way.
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
     * Needs only a ContextWrapper, not a running service; it gives UNKNOWN when no status is
     * stored, and valueOf throws IllegalArgumentException if the string matches no PlaylistStatus
     * constant.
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
        Audio103515_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from writeFile each end in
     * ERROR_SAVING plus an error broadcast that includes the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Because the field now holds the save store, a CANCEL marks it CANCELLED, whereas
            // onDestroy skips it while the status is SAVING.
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
     * Updates the field before anything else so that the next broadcast reads it, then commit()
     * stores the name synchronously, so readStatus returns the new value as soon as this method
     * finishes.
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
     * Takes its EXTRA_STATUS from the field, so a caller sets the failure status before calling;
     * filename and playlistId are included only when non-null.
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

    public Audio103515_PlaylistManager() {
        super("Audio103515_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the store is not touched, so the write can finish; otherwise a pending or
        // running store is set to CANCELLED.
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
     * Executes on the IntentService worker thread, one intent at a time, so no two of LOAD, EXPAND
     * and SAVE overlap in one instance; each first sets an in-progress status that the static
     * helpers can report.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist result = loadPlaylist(filename, maxAgeMilliSecs);

                    // Counts as cancelled when the flag is set, when the store was cancelled, or
                    // when a builder remaining in playlistExpander from an earlier EXPAND was
                    // cancelled; in that case currentPlaylist is left unchanged.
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
                            // Includes the status loadPlaylist set, letting receivers distinguish
                            // NOT_FOUND, STALE and ERROR_LOADING.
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
                // Requires a playlist placed earlier by LOAD or setCurrentPlaylist; if there is
                // none, ERROR_EXPANDING goes out with neither a filename nor a playlist id.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    Playlist result = null;
                    final String playlistId = playlist.getFolder();
                    // An absent id reads as 0, which getStringArray cannot resolve and rejects
                    // with Resources.NotFoundException, so callers supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test, so with the flag set
                    // savePlaylist runs and ends in ERROR_SAVING; only an empty filename prevents
                    // the save.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // The flag is read once so that the build and the reporting below agree: a
                    // CANCEL already received skips the build and is reported right here, while
                    // one arriving later is seen only through the builder.
                    final boolean cancelledBeforeBuild = cancelled;

                    if (cancelledBeforeBuild) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getFolder());
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Placed in the field before the arrays are read so that a CANCEL
                            // during addTracks or build can cancel it; it takes folder, title,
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

                    if (cancelledBeforeBuild) {
                        // Already reported as CANCELLED_EXPANDING above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // A cancel that reached the builder during the build wins over any
                        // returned playlist, so currentPlaylist keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        // EXPANDED is stored and broadcast ahead of the optional save, which
                        // afterwards changes the status to SAVED or ERROR_SAVING.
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
                // SAVING is set before savePlaylist checks its inputs, so a missing playlist or
                // filename passes through SAVING before ending in ERROR_SAVING.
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
     * Called on the main thread before the intent joins the queue, so a CANCEL acts while the
     * worker is still handling an earlier intent. stopSelf leads to onDestroy, and super still
     * queues the CANCEL intent, whose branch in onHandleIntent does nothing.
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
