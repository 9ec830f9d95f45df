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
public class Audio103517_PlaylistManager extends IntentService {

//  ========================================
//  Constants
//  ========================================

    public static final String ACTION_LOAD =
            "com.mivoro.soundeffect.Audio103517.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.mivoro.soundeffect.Audio103517.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.mivoro.soundeffect.Audio103517.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.mivoro.soundeffect.Audio103517.PlaylistManager.action.CANCEL";

    /**
     * 24 * 60 * 60 * 1000 gives DAY = 86,400,000 ms. This is the default max age for LOAD.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;

    /** Intent field to pass the filename to load or save from/to (String). */
    public static final String EXTRA_FILENAME =
            "com.mivoro.soundeffect.PlaylistManager.extra.FILENAME";
    /**
     * These extra keys have no class number and match the ones in Audio103516_PlaylistManager. The
     * actions and broadcasts differ between the two.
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
            "com.mivoro.soundeffect.Audio103517.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivoro.soundeffect.Audio103517.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivoro.soundeffect.Audio103517.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivoro.soundeffect.Audio103517.PlaylistManager.broadcast.ERROR";
    // only loading failed.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivoro.soundeffect.Audio103517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Each manager has its own preferences name, so their stored statuses never overwrite each
     * other.
     */
    public static final String PREFS_NAME =
            "com.mivoro.soundeffect.Audio103517.PlaylistManager";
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
    public Audio103517_PlaylistManager() {
        super("Audio103517_PlaylistManager");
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
        // The stored status survives the service stopping. It shows the last step reached, not
        // whether work is still running.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;  // return value
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // Only setStatus writes this key. Renaming a PlaylistStatus constant makes an older
            // stored name throw IllegalArgumentException in valueOf.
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
        // Unlike the store, the expander is cancelled even while a save is in progress.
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
            // FileNotFoundException has to stay ahead of IOException, its superclass. Otherwise a
            // file that was never saved would count as ERROR_LOADING.
            try {
                // The clock is read before the file is loaded, so load time is not added to the
                // age.
                long now = System.currentTimeMillis();
                playlistStore.readFile(this, filename);  // this may fail
                // A store that ends cancelled without an exception sets no status here, so
                // LOADING remains.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = now - playlistStore.timestamp;  // savedDate of playlist
                    // Example: maxAge = DAY (86,400,000) and a save 30 hours ago give age
                    // 108,000,000, which is STALE and returns null. A negative age, from a saved
                    // time ahead of the clock, is STALE as well.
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
        // A null playlist, or a null or empty filename, skips the store and reports ERROR_SAVING.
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
                // Without this return, a successful save would fall into the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();  // fall through
            }
        }
        // Reached after bad input or after an IOException from save.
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
                // commit() stores the value before returning. Any broadcast sent right after
                // setStatus therefore finds the new status through readStatus.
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
        // This reads the status field, so setStatus has to come first.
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
                // A max age of 0 or less disables the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // don't broadcast if cancelled
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // A cancel seen after the load reports CANCELLED_LOADING even if a
                        // playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The reason travels in EXTRA_STATUS: STALE, NOT_FOUND or ERROR_LOADING.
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
                        // The playlist is set before the broadcast, so getCurrentPlaylist returns
                        // it to receivers. Status remains FRESH.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This needs an earlier LOAD or setCurrentPlaylist. With no playlist the result is
                // ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                // stash in case not expandable
                String playlistId = playlist != null ? playlist.getFolder() : null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // All four array ids must be passed. 0 is not a resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes here. The flag is read, and savePlaylist then
                    // reports ERROR_SAVING.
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
                        // The save follows the expanded broadcast. Listeners see the expansion
                        // first, then SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the input is checked. With no current playlist the result
                // is ERROR_SAVING.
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
            // This runs on the main thread while onHandleIntent runs on the worker thread, hence
            // the volatile fields. The flag stays set for the rest of this instance.
            cancelled = true;
            // interrupt long-running tasks
            if (playlistStore != null) {
                playlistStore.state = TaskState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() with no start id stops the service even when more intents are queued.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass and reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
