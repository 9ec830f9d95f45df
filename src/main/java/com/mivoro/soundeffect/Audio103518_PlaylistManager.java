/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. LOAD reads a cached file through PlaylistCache and keeps it
 * only if it is young enough. EXPAND rebuilds the current playlist with PlaylistBuilder from
 * string-array resources and may then save it, and SAVE writes the current playlist. The playlist
 * in use sits in a static field shared by all instances in the process, and each status change
 * goes through writeStatus into private preferences that the static readers poll. CANCEL acts at
 * once in onStartCommand by flagging and cancelling the active cache or builder.
 */
package com.mivoro.soundeffect;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio103518_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of this service in the process and kept after the service is
     * destroyed. LOAD and EXPAND replace it only on success, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Reads the status that writeStatus last committed to this class's preference file, so any
     * component holding a context can check progress. Returns UNKNOWN when the key was never
     * written. Mode 0 is Context.MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus STATUS = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                "com.mivoro.soundeffect.Audio103518.PlaylistManager", 0);

        if (settings != null && settings.contains("STATUS")) {
            STATUS = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return STATUS;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus STATUS = readStatus(context);
        return STATUS == PlaylistStatus.LOADING || STATUS == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an EXPAND request with SAVE_AFTER_EXPANDING set ends by
     * calling savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus STATUS = readStatus(context);
        return STATUS == PlaylistStatus.SAVING || STATUS == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * In-memory copy of the last status given to writeStatus. onDestroy and the broadcasts read
     * this field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand, which runs on the main thread while
     * onHandleIntent runs on the worker thread. It is volatile so the worker sees the change.
     */
    private volatile boolean cancelled;
    /**
     * Cache of the most recent load or save. Each loadPlaylist or savePlaylist call replaces it,
     * and the main thread may mark it CANCELLED while the worker is reading or writing through it.
     */
    private volatile PlaylistCache cache;
    /**
     * Builder of the most recent EXPAND. It stays set after that request ends, so a later LOAD in
     * the same instance also checks whether it was cancelled.
     */
    private volatile PlaylistBuilder expander;

    public Audio103518_PlaylistManager() {
        super("Audio103518_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels a cache or builder that is still pending or running when the service is torn down.
     * The cache is left alone while the status is SAVING, so a write in progress is not cut off.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && cache != null && (cache.isPending() || cache.isRunning())) {
            cache.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers set the playlist that EXPAND and SAVE act on without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field and commits the enum name under key STATUS. commit writes synchronously,
     * so a readStatus call made after this returns sees the new value.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(
                "com.mivoro.soundeffect.Audio103518.PlaylistManager", 0);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status field, so callers write the failing status before
     * calling this. The filename and playlist id extras are added only when non-null. Example: a
     * rejected save sends STATUS=ERROR_SAVING and FILENAME, with no PLAYLIST_ID.
     */
    private void broadcastError(String location, String playlistId) {
        Intent intentBroadcastError = new Intent();
        intentBroadcastError.setAction("com.mivoro.soundeffect.Audio103518.PlaylistManager.broadcast.ERROR");
        intentBroadcastError.addCategory(Intent.CATEGORY_DEFAULT);

        intentBroadcastError.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS", status.name());
        if (location != null) {
            intentBroadcastError.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", location);
        }
        if (playlistId != null) {
            intentBroadcastError.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intentBroadcastError);
    }

    /**
     * Reads filename into a fresh cache and converts it to a Playlist only if the read was neither
     * cancelled nor failed and the data is young enough. In every other case it returns null, with
     * the status set to say why, or left at LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        cache = new PlaylistCache();

        if (cache != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();

                cache.readFile(this, filename);

                if (!cache.isCancelled() && ! cache.isFailed()) {
                    long age = now - cache.timestamp;
                    // A maxAge of zero or less turns off the age check. A negative age, from a
                    // timestamp later than now, counts as stale. Example with the default maxAge
                    // of 86,400,000: a timestamp 90,000,000 ms before now gives that age, which is
                    // over the limit, so the status becomes STALE and null is returned.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = cache.toPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                } else if (cache.isFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes playlist to filename through a new cache and broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an ERROR broadcast naming the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves this cache running.
            writeStatus(PlaylistStatus.SAVING);

            cache = new PlaylistCache(playlist);

            if (cache != null) {
                try {
                    cache.writeFile(this, filename);

                    writeStatus(PlaylistStatus.SAVED);

                    Intent broadcastFavouritesSaved = new Intent();
                    broadcastFavouritesSaved.setAction("com.mivoro.soundeffect.Audio103518.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastFavouritesSaved.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastFavouritesSaved.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastFavouritesSaved);
                    // Returning here skips the shared failure path below.
                    return;
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. Each action first writes
     * an in-progress status so the static readers report it. LOAD, EXPAND and SAVE then end with
     * an outcome broadcast, and an EXPAND that also saves adds a second broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String ACTION = intent.getAction();

            if ("com.mivoro.soundeffect.Audio103518.PlaylistManager.action.LOAD".equals(ACTION)) {
                writeStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 hours.
                final long MAX_AGE_MILLISECS = intent.getLongExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, MAX_AGE_MILLISECS);

                    // Any of the three cancel signals wins over the load result, so a playlist
                    // that was read before the cancel arrived is dropped.
                    if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentBroadcastPlaylistLoaded = new Intent();
                            intentBroadcastPlaylistLoaded.setAction("com.mivoro.soundeffect.Audio103518.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentBroadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers that call getCurrentPlaylist
                            // already see the new playlist.
                            currentPlaylist = playlist;
                            intentBroadcastPlaylistLoaded.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intentBroadcastPlaylistLoaded);
                        }
                    } else {
                        Intent intentBroadcastPlaylistNotLoaded = new Intent();
                        intentBroadcastPlaylistNotLoaded.setAction("com.mivoro.soundeffect.Audio103518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentBroadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        intentBroadcastPlaylistNotLoaded.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS", status.name());
                        intentBroadcastPlaylistNotLoaded.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intentBroadcastPlaylistNotLoaded);
                    }
                } else {
                    // A null or empty filename skips reading and is reported as a load error. A
                    // null filename adds no FILENAME extra.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivoro.soundeffect.Audio103518.PlaylistManager.action.EXPAND".equals(ACTION)) {
                writeStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist. With none, it fails with ERROR_EXPANDING and an ERROR
                // broadcast that carries no ids.
                Playlist current = getCurrentPlaylist();

                if (current != null) {
                    Playlist playlist = null;
                    // Kept for the error broadcasts below, which need the id even when the build
                    // fails.
                    String playlistId = current.getFolder();

                    final int RESOURCE_FILES = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int RESOURCE_TITLES = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int RESOURCE_DESCRIPTIONS = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int RESOURCE_TRACK_TYPES = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");

                    // Saving needs SAVE_AFTER_EXPANDING set and a filename that is not empty. A
                    // missing filename is not equal to "", so it still sets save, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean save = false;
                    if (!"".equals(filename) &&
                            intent.getBooleanExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        save = true;
                    }

                    // A CANCEL that arrived before this point stops the request without creating a
                    // builder.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.getFolder());
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the folder, title, description, modes and index
                            // from the current playlist and its tracks from the four arrays. It is
                            // stored in the field so onStartCommand and onDestroy can cancel it
                            // mid-build.
                            expander = new PlaylistBuilder(current.getFolder(), current.getTitle());
                            if (expander != null) {
                                String[] files = resources.getStringArray(RESOURCE_FILES);
                                String[] titles = resources.getStringArray(RESOURCE_TITLES);
                                String[] descriptions = resources.getStringArray(RESOURCE_DESCRIPTIONS);
                                String[] types = resources.getStringArray(RESOURCE_TRACK_TYPES);

                                playlist = expander
                                        .setDescription(current.getDescription())
                                        .setPlaylistMode(current.getPlaylistMode())
                                        .setRepeatMode(current.getRepeatMode())
                                        .setCurrentIndex(current.getCurrentIndex())
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // A builder cancelled during build is reported as CANCELLED_EXPANDING, even if
                    // build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent intentBroadcastExpanded = new Intent();
                            intentBroadcastExpanded.setAction("com.mivoro.soundeffect.Audio103518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentBroadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers see the expanded
                            // playlist.
                            setCurrentPlaylist(playlist);
                            intentBroadcastExpanded.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID", playlist.getFolder());
                            sendBroadcast(intentBroadcastExpanded);
                        }

                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivoro.soundeffect.Audio103518.PlaylistManager.action.SAVE".equals(ACTION)) {
                writeStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");

                // Saves the static current playlist. If it is null, or the filename is null or
                // empty, the status goes straight from SAVING to ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.mivoro.soundeffect.Audio103518.PlaylistManager.action.CANCEL".equals(ACTION)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so a CANCEL
     * takes effect while the worker is still busy with an earlier intent. It sets the flag, marks
     * the cache CANCELLED, cancels the builder and asks the service to stop. super.onStartCommand
     * still queues the CANCEL intent, which then reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String ACTION = intent.getAction();
            if ("com.mivoro.soundeffect.Audio103518.PlaylistManager.action.CANCEL".equals(ACTION)) {
                cancelled = true;
                if (cache != null) {
                    cache.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
