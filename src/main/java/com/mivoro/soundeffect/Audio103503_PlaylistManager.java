/*
 * Handles three queued playlist jobs: LOAD reads a cached playlist file and judges its age, EXPAND
 * builds a fuller copy of the current playlist from four string-array resources, and SAVE writes
 * the current playlist to a file. Progress goes through setStatus into a field and into this
 * class's own private preference file, so the static getStatus and the is-query helpers can read
 * it from any context. Outcomes are announced by broadcasts under this class's action names, and a
 * successful LOAD or EXPAND leaves its playlist in a static field read by getCurrentPlaylist.
 * CANCEL is handled in onStartCommand before queuing, flagging the service and cancelling the
 * active cache or builder task.
 */
package com.mivoro.soundeffect;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio103503_PlaylistManager extends IntentService
{
    /**
     * Static, so it survives from one service instance to the next; LOAD and EXPAND set it right
     * before broadcasting success, and SAVE writes its contents.
     */
    private static          Playlist                    currentPlaylist;
    /**
     * Volatile because the main thread, in onStartCommand and onDestroy, marks it cancelled while
     * the worker thread may be using it.
     */
    private volatile        PlaylistCache               playlistFile;
    /**
     * Holds the builder of the latest EXPAND so CANCEL can stop it from the main thread; LOAD also
     * treats a cancelled builder as a cancelled load.
     */
    private volatile        PlaylistBuilder             expander;
    /**
     * Only a CANCEL in onStartCommand sets it; EXPAND tests it before building and LOAD after
     * reading, and both then report cancellation instead of a result.
     */
    private volatile        boolean                     cancelled;
    /**
     * Mirrors the last status given to setStatus; broadcastError and the NOT_LOADED broadcast send
     * its name, and onDestroy checks it for SAVING.
     */
    private volatile        PlaylistStatus              status;


    public Audio103503_PlaylistManager()
    {
        // The service name given to IntentService labels the worker thread that runs
        // onHandleIntent, one intent at a time.
        super("Audio103503_PlaylistManager");
        // Initialised so status.name() works even before the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the playlist left by the last successful LOAD or EXPAND, or by setCurrentPlaylist;
     * null before any of them.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the cached playlist only when fresh. Otherwise it returns null and the status holds
     * the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the read ended cancelled
     * without an exception.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Each load creates its own cache object and publishes it in the field so a cancel from
        // the main thread can reach it during readFile.
        playlistFile = new PlaylistCache();
        if (playlistFile != null) {
            try {
                // Taking the time before the read keeps the read's own duration out of the age
                // calculation.
                long currentTime = System.currentTimeMillis();
                playlistFile.readFile(this, playlistFilename);
                // When the read ended cancelled but not failed, no status is set here;
                // onHandleIntent detects isCancelled and records CANCELLED_LOADING.
                if (!(playlistFile.isCancelled() || playlistFile.isFailed())) {
                    long ageMilliSecs = currentTime - playlistFile.timestamp;
                    // Zero or a negative maxAge disables the check; a negative age, from a
                    // timestamp in the future, is treated as stale. Example: maxAge 3600000 and a
                    // file stamped 5000000 ms ago give age 5000000 > 3600000, so the result is
                    // STALE and null.
                    if (maxAgeMillisecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The only place a Playlist is produced, so a non-null result is paired
                        // with FRESH.
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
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
     * Returns the status saved by setStatus in this class's preference file, so callers need only
     * a ContextWrapper; UNKNOWN if nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus  status  = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivoro.soundeffect.Audio103503.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored text is an enum name() written by setStatus, which valueOf turns back
                // into the constant; text naming no constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Lets callers supply the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * On success writes the file, sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a
     * null playlist, a null or empty filename, or an IOException leads to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Placed in the field where onDestroy can find it; because SAVING was just set,
            // onDestroy does not cancel it.
            playlistFile = new PlaylistCache(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.writeFile(this, playlistFilename);
                // Status is stored before broadcasting so receivers querying getStatus see SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivoro.soundeffect.Audio103503.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", playlistFilename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Shared by the invalid-argument and failed-write paths; setting the status first matters
        // because broadcastError reads it into the STATUS extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Keeps the field and the STATUS preference key equal, the latter being what getStatus reads.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.Audio103503.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit is synchronous, so the status is persisted before this method returns and
                // before any following broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts ERROR with the current status and any non-null filename or playlist identifier;
     * LOAD and SAVE failures supply the filename, EXPAND failures the playlist folder.
     */
    private void broadcastError(String playlistFilename, String playlistIdentifier)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivoro.soundeffect.Audio103503.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null) {
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistIdentifier != null) {
            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID", playlistIdentifier);
        }
        sendBroadcast(intent);
    }

    /**
     * These checks use the persisted status, so they report the last recorded step even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // cancel unfinished cache work unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        // The builder is cancelled if pending or running regardless of status, as saving never
        // uses it.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and dispatches on the action string; a null intent or an
     * unrecognised action is ignored.
     */
    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        String    action;
        String    filename;
        Playlist  playlist;

        if (workIntent != null) {
            action = workIntent.getAction();
            if ("com.mivoro.soundeffect.Audio103503.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = workIntent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
                // default maximum age: one day
                long maxAgeMillisecs = workIntent.getLongExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // Without a usable filename nothing is read, and ERROR_LOADING is reported.
                if (!(filename == null || "".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns; a cancel from the flag or from the cache
                    // task's state overrides any playlist that was read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // This builder, if any, comes from a previous EXPAND on this instance; its
                        // cancellation also marks this load cancelled.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                        else {
                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent intent = new Intent();
                                    intent.setAction("com.mivoro.soundeffect.Audio103503.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Set before broadcasting so a PLAYLIST_LOADED receiver can
                                    // call getCurrentPlaylist and get this playlist.
                                    currentPlaylist = playlist;
                                    intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", filename);
                                    sendBroadcast(intent);
                                }
                            } else {
                                // Tells listeners the load produced nothing, with the reason
                                // loadPlaylist stored, such as STALE or NOT_FOUND, in the STATUS
                                // extra.
                                Intent intent = new Intent();
                                intent.setAction("com.mivoro.soundeffect.Audio103503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS", status.name());
                                intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivoro.soundeffect.Audio103503.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion starts from the shared playlist; if none is set the result is
                // ERROR_EXPANDING with no identifier.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    String  playlistIdentifier      = playlist.getFolder();
                    // Missing resource-id extras default to 0.
                    int     filesResId              = workIntent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", 0);
                    int     titlesResId             = workIntent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int     descriptionsResId       = workIntent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int     trackTypesResId         = workIntent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String  playlistFilename        = workIntent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename passes here; savePlaylist later
                    // refuses it and records ERROR_SAVING.
                    boolean saveAfterExpanding      = (!"".equals(playlistFilename) && workIntent.getBooleanExtra(
                                                          "com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    // Tested before any resources are read, so an earlier CANCEL ends the job at
                    // once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getFolder());
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field first so a main-thread CANCEL can cancel the
                            // build in progress.
                            expander = new PlaylistBuilder(playlist.getFolder(), playlist.getTitle());
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescripts = resources.getStringArray(descriptionsResId);
                                String[] trackIds = resources.getStringArray(trackTypesResId);
                                // Copies folder, title, version, category, description and artwork
                                // from the current playlist and adds tracks from the four parallel
                                // string arrays.
                                expandedPlaylist = expander
                                        .setVersion(playlist.getVersion())
                                        .setCategory(playlist.getCategory())
                                        .setDescription(playlist.getDescription())
                                        .setArtwork(playlist.getArtwork())
                                        .addTracks(fileNames, trackTitles, trackDescripts, trackIds)
                                        .build();
                            }
                        }
                    }
                    // If the builder was cancelled during build, its result is discarded and
                    // cancellation is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent intent = new Intent();
                            intent.setAction("com.mivoro.soundeffect.Audio103503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is swapped before broadcasting so receivers get
                            // the expanded one from getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getFolder());
                            sendBroadcast(intent);
                        }
                        // The optional save follows the EXPANDED broadcast and leaves SAVED or
                        // ERROR_SAVING as the final status.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivoro.soundeffect.Audio103503.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the shared playlist holds, so it must already be set by LOAD,
                // EXPAND or setCurrentPlaylist; a null playlist results in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, workIntent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivoro.soundeffect.Audio103503.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing - implementation in onStartCommand()
            }
        }
    }

    /**
     * Called on the main thread as each intent arrives and before it is queued, which lets CANCEL
     * interrupt an intent already being processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            if ("com.mivoro.soundeffect.Audio103503.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    // Sets the cache task's state directly; loadPlaylist and onHandleIntent
                    // observe it via isCancelled.
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels any work still pending or
                // running.
                stopSelf();
            }
        }
        // All intents, CANCEL too, are still handed to IntentService for queuing; CANCEL does
        // nothing when it reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
