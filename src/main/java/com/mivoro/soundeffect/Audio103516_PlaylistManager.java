package com.mivoro.soundeffect;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists in a background thread.
 * All actions must be set in the order they are to be processed, e.g. LOAD must come
 * before EXPAND.
 */
public class Audio103516_PlaylistManager extends IntentService {

//  ========================================
//  Constants
//  ========================================

    public static final String ACTION_LOAD =
            "com.mivoro.soundeffect.Audio103516.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.mivoro.soundeffect.Audio103516.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.mivoro.soundeffect.Audio103516.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.mivoro.soundeffect.Audio103516.PlaylistManager.action.CANCEL";

    /**
     * DAY works out to 24 * 60 * 60 * 1000 = 86,400,000 ms. LOAD uses it as the max age when no
     * max-age extra is given.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;

    /** Intent field to pass the filename to load or save from/to (String). */
    public static final String EXTRA_FILENAME =
            "com.mivoro.soundeffect.PlaylistManager.extra.FILENAME";
    /**
     * Unlike the action and broadcast names, the extra keys carry no class number. They are the
     * same strings as in Audio103517_PlaylistManager.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Max age of playlist in milliseconds. */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.mivoro.soundeffect.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivoro.soundeffect.Audio103516.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivoro.soundeffect.Audio103516.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivoro.soundeffect.Audio103516.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivoro.soundeffect.Audio103516.PlaylistManager.broadcast.ERROR";
    // only loading failed.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivoro.soundeffect.Audio103516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Status is stored under this per-class name, so each manager keeps its own status entry.
     */
    public static final String PREFS_NAME =
            "com.mivoro.soundeffect.Audio103516.PlaylistManager";
    /** Status value from PlaylistStatus. */
    public static final String STATUS = "STATUS";

//  ========================================
//  Members
//  ========================================

    // playlist shared by all instances of the service
    private static Playlist currentPlaylist;
    // supports cancellation (use volatile for concurrent access)
    private volatile boolean cancelled;
    // used to get progress or cancel action (use volatile for concurrent access)
    private volatile PlaylistCache playlistStore;
    // used to cancel action (use volatile for concurrent access)
    private volatile PlaylistBuilder playlistExpander;
    // tracks current status (use volatile for concurrent access)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

//  ========================================
//  Methods
//  ========================================

    /** Constructor. Calls the superclass constructor to set the worker thread name. */
    public Audio103516_PlaylistManager() {
        super("Audio103516_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Read status from shared preferences for this service.
     * @param ctx calling context
     * @return PlaylistStatus = UNKNOWN if can't lookup status
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // This is whatever setStatus last committed, and it outlives the service. It reports the
        // last step reached, not whether a worker is still running.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;  // return value
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // Only names written by setStatus are stored here. Renaming a PlaylistStatus constant
            // makes an already stored name fail in valueOf with IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Is service currently expanding a playlist?
     * @param ctx context
     * @return whether or not service is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is service currently loading or expanding a playlist?
     * @param ctx context
     * @return whether or not service is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is service currently saving or expanding a playlist?
     * @param ctx context
     * @return whether or not service is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // stop running tasks, unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = TaskState.CANCELLED;
        }
        // The expander is cancelled whatever the status is, including during a save.
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads a playlist.
     * @param filename file to load playlist from
     * @param maxAge max age in milliseconds, 0 or less to ignore age
     * @return playlist or null if file not valid, too old or fails to parse
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistStore = new PlaylistCache();        
        if (playlistStore != null) {
            // FileNotFoundException must be caught before IOException, its superclass, or a
            // missing file would be reported as ERROR_LOADING.
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.readFile(this, filename);  // this may fail
                // If the store ends cancelled or failed without throwing, no status is set here
                // and the caller's LOADING status stays.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = now - playlistStore.timestamp;  // savedDate of playlist
                    // Example: with maxAge = DAY (86,400,000) and a file saved 25 hours ago, age
                    // is 90,000,000, so the result is STALE and null. A saved time in the future
                    // gives a negative age and is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {  // too old or clock wrong?
                        setStatus(PlaylistStatus.STALE);
                    } else {  // expiration not used or fresh enough
                        result = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // no copy saved yet, don't flag as error
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();  // fall through
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;    
    }

    /**
     * Saves a playlist.
     * @param playlist playlist to be saved
     * @param filename file to save playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and goes straight to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistCache(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.writeFile(this, filename);  // this may fail
                setStatus(PlaylistStatus.SAVED);
                // notify listeners that the playlist was saved
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here keeps the success path from reaching the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();  // fall through
            }
        }
        // This is reached on invalid input or after save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the status and serialize status to shared preferences.
     * @param status new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // serialize the status so it can be read without an instance of the service
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit() writes before returning, so the status is stored before any broadcast
                // that follows. Receivers calling readStatus then see the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     * @param filename filename containing the playlist being processed
     * @param playlistId playlist id being processed
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field, so setStatus must be called before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Processes the Intent with the action specified.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Passing 0 or less as max age turns the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // don't broadcast if cancelled
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Any cancel seen by the end of the load turns it into CANCELLED_LOADING,
                        // even if a playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the new one. Status stays FRESH; there is
                        // no separate loaded status.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setCurrentPlaylist left here. With nothing
                // there it ends as ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                // stash in case not expandable
                String playlistId = playlist != null ? playlist.getFolder() : null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // All four array resource ids are needed. The default 0 is not a resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A missing filename passes this check too, so the flag is still read and
                    // savePlaylist later reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist newPlaylist = null;
                    // don't expand if cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getFolder());
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new PlaylistBuilder(
                                    playlist.getFolder(), playlist.getTitle());
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                newPlaylist = playlistExpander.setDescription(
                                        playlist.getDescription()).setCategory(playlist.getCategory())
                                        .setTags(playlist.getTags())
                                        .setArtwork(playlist.getArtwork())
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // don't broadcast if cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // replace the unexpanded playlist with the expanded one
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getFolder());
                        sendBroadcast(broadcast);
                        // Saving happens after the expanded broadcast, so listeners hear of the
                        // expansion first. Status then moves to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Status reads SAVING even before savePlaylist checks its input. A null current
                // playlist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel requests are handled immediately instead of being queued
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // onStartCommand runs on the main thread while onHandleIntent runs on the worker
            // thread, so these fields are volatile. The flag is never cleared for this instance.
            cancelled = true;
            // interrupt long-running tasks
            if (playlistStore != null) {
                playlistStore.state = TaskState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start id stops the service even while other intents are still
            // waiting.
            stopSelf();
        }
        // The cancel intent still goes to the superclass, so it is also queued and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
