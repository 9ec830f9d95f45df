/*
 * Loads, extends and saves one shared playlist on a background worker, in response to LOAD,
 * EXPAND, SAVE and CANCEL intents whose action names carry the Audio103506 prefix. LOAD reads a
 * cached file through PlaylistCache and checks its age. EXPAND builds a bigger playlist with
 * PlaylistBuilder, from the current playlist plus four string-array resources, and can save it
 * afterwards. SAVE writes the current playlist back through PlaylistCache. Each step writes a
 * PlaylistStatus to a private preferences file, which the static is* helpers read back, and
 * reports its outcome in a broadcast. CANCEL arrives on the main thread and flags the running
 * cache or builder.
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

public class Audio103506_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance and thread in the process. LOAD and EXPAND replace
     * it, SAVE writes it out, and setCurrentPlaylist lets other code seed it before an EXPAND or
     * SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and set its state to
     * CANCELLED while the worker thread may still be using it.
     */
    private volatile PlaylistCache cache;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * The builder from the latest EXPAND. It is kept in a field so that CANCEL and onDestroy can
     * reach it from the main thread.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Mirrors the last value written by setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, and onDestroy checks it to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio103506_PlaylistManager() {
        super("Audio103506_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the cache reads without error and is fresh. The reason is left in the
     * persisted status: STALE, NOT_FOUND or ERROR_LOADING. If the cache ended cancelled or failed
     * without throwing, the status is set to ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxFreshnessMillis) {
        Playlist playlist = null;

        cache = new PlaylistCache();
        if (cache != null) {
            try {
                // The time is taken before the read, so a slow read cannot make an up-to-date file
                // look older than it is.
                long now = System.currentTimeMillis();
                cache.readFile(this, filename);

                // readFile can end cancelled, for example when CANCEL sets cache.state on the main
                // thread, or failed without throwing; either way no playlist is built.
                if (cache.isCancelled() || cache.isFailed()) {
                    // cancelled or failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long freshness = now - cache.timestamp;
                    // A maxFreshnessMillis of zero or less turns the age check off. With the
                    // default 86,400,000 ms, a file stamped 90,000,000 ms before now is STALE, and
                    // so is one stamped in the future (negative freshness).
                    if (maxFreshnessMillis > 0 && (freshness < 0 || freshness > maxFreshnessMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = cache.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ignore) {
                // This clause has to stay ahead of the IOException clause because
                // FileNotFoundException is a subclass of it, so a missing file is reported as
                // NOT_FOUND and not as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status without needing the service to be running. Before the first
     * setStatus it returns UNKNOWN. The stored string must be a PlaylistStatus constant name, or
     * valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences name and the "STATUS" key must stay identical to the ones in setStatus,
        // or readers see only UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.mivoro.soundeffect.Audio103506.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Lets code outside the worker supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the file. On success it ends with status SAVED and a PLAYLIST_SAVED
     * broadcast; on bad input or an IOException it ends with ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and goes straight to the
        // error path at the end of the method.
        if (playlist == null || filename == null || "".equals(filename)) {
            // fall through to error
        } else {
            // Setting SAVING before the write keeps onDestroy from cancelling this cache while the
            // file is being written.
            setStatus(PlaylistStatus.SAVING);

            cache = new PlaylistCache(playlist);
            if (cache == null) {
                return;
            }
            try {
                cache.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent playlistSaved = new Intent();
                playlistSaved.setAction("com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", filename);
                // The early return below is what keeps success from reaching the error lines that
                // follow the try block.
                sendBroadcast(playlistSaved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // When filename is null, broadcastError leaves out the FILENAME extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a reader
     * calling readStatus right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.Audio103506.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status currently held in the field, so callers must call setStatus before this.
     * Null arguments are left out of the intent, not sent as null extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }

    /**
     * These three helpers only compare the persisted status. Each returns false when the service
     * has not yet written any status.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is running the cache is left alone, so the file write can finish; in every
        // other state a pending or running cache is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (cache != null) {
                if (cache.isPending() || cache.isRunning()) {
                    cache.state = TaskState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            // LOAD: status LOADING, then ERROR_LOADING for a missing filename, or loadPlaylist and
            // one of three broadcasts: ERROR when cancelled, PLAYLIST_NOT_LOADED, or
            // PLAYLIST_LOADED.
            if ("com.mivoro.soundeffect.Audio103506.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
                // The default age limit, 1000*60*60*24 = 86,400,000 ms, is one day. It is computed
                // in int and fits, then widened to long.
                final long maxFreshnessMillis = intent.getLongExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist replaces the cache field and leaves a status of FRESH, STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    final Playlist playlist = loadPlaylist(filename, maxFreshnessMillis);

                    // Cancellation wins over any result. Even a playlist that loaded fine is
                    // dropped, currentPlaylist stays as it was, and the status becomes
                    // CANCELLED_LOADING.
                    if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction("com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // This status is the one loadPlaylist left behind (STALE, NOT_FOUND or
                        // ERROR_LOADING), so receivers can tell why nothing loaded.
                        playlistNotLoaded.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoaded.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(playlistNotLoaded);
                    } else {
                        if (playlist != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction("com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist is published before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see it.
                            currentPlaylist = playlist;

                            playlistLoaded.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(playlistLoaded);
                        }
                    }
                }
            } else if ("com.mivoro.soundeffect.Audio103506.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPAND: builds a new playlist from the current one plus resource arrays,
                // publishes it, and can save it afterwards.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
                String filename = "";
                boolean autoSave = false;

                // snapshot, the static playlist may be replaced from elsewhere
                Playlist current = currentPlaylist;

                // Without a current playlist there is nothing to extend, so the error broadcast
                // carries neither a filename nor a playlist id.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = current.getFolder();

                    // Each of these ids must name a string-array resource. getStringArray throws
                    // Resources.NotFoundException for an unknown id, and that includes the default
                    // 0.
                    int filesResId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
                    // Only an empty string skips reading the flag. A null filename still lets
                    // autoSave become true, and savePlaylist then ends with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        autoSave = intent.getBooleanExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel that arrived before this point ends the request at once, without
                    // building anything or reaching the result checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.getFolder());
                        return;
                    } else {
                        if (current != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is keyed by the current playlist's folder and title,
                                // then takes its description, category, artwork and tracks before
                                // the four resource arrays are passed to addTracks.
                                expander = new PlaylistBuilder(current.getFolder(), current.getTitle());
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] Descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    playlist =
                                            expander
                                                    .setDescription(current.getDescription())
                                                    .setCategory(current.getCategory())
                                                    .setArtwork(current.getArtwork())
                                                    .setTracks(current.getTracks())
                                                    .addTracks(files, titles, Descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives while build runs takes precedence over its result, and
                    // currentPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // With autoSave, the status then moves on to SAVING and ends as SAVED or
                        // ERROR_SAVING, so EXPANDED does not stay persisted.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction("com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            // The id sent is the new playlist's folder, which came from the
                            // current playlist through the builder's constructor.
                            playlistExpanded.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID", playlist.getFolder());

                            sendBroadcast(playlistExpanded);
                        }

                        if (autoSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if ("com.mivoro.soundeffect.Audio103506.PlaylistManager.action.SAVE".equals(action)) {

                // savePlaylist sets SAVING again itself; this earlier write covers the moment
                // before it is called.
                setStatus(PlaylistStatus.SAVING);

                // The filename may be null, which savePlaylist turns into ERROR_SAVING with no
                // FILENAME extra.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME"));

            } else if ("com.mivoro.soundeffect.Audio103506.PlaylistManager.action.CANCEL".equals(action)) {

                // ignore - already handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // onStartCommand runs on the main thread, so a CANCEL can flag the request the worker
            // is handling right now, not only the ones queued after it.
            if ("com.mivoro.soundeffect.Audio103506.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (cache != null) {
                    cache.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a cache or builder
                // that is still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
