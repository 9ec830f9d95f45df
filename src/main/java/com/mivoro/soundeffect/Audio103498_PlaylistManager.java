/*
 * Background worker that loads a cached playlist from a file, expands a track-less playlist with
 * track arrays read from resources, and saves the current playlist to a file. An intent goes to
 * onHandleIntent, then to loadPlaylist, the PlaylistBuilder chain or savePlaylist, and ends in one
 * broadcast that names the outcome, with setStatus called just before it. The static
 * currentPlaylist carries a LOAD or EXPAND result to later jobs, so EXPAND and SAVE need a
 * playlist set first. CANCEL skips the queue through onStartCommand and marks the running cache or
 * builder.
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

/**
 * Runs LOAD, EXPAND, SAVE and CANCEL intents one at a time on the IntentService worker thread.
 * Each status is persisted under a preferences name of its own, so other components can poll it
 * through the static helpers without binding.
 */
public class Audio103498_PlaylistManager extends IntentService
{
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * callers in the same process. Only a successful load or expansion replaces it.
     */
    private static          Playlist                    currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile        PlaylistCache               playlistFile;
    /**
     * The builder of the latest expansion. It stays set afterwards, so a later LOAD on this
     * instance also checks whether it was cancelled.
     */
    private volatile        PlaylistBuilder             expander;
    /**
     * Set only by CANCEL and never cleared in this class, so LOAD and EXPAND on this instance end
     * as cancelled once it is true.
     */
    private volatile        boolean                     cancelled;
    /**
     * In-memory copy of the last value given to setStatus. broadcastError, the NOT_LOADED
     * broadcast and onDestroy read this copy, not the preferences.
     */
    private volatile        PlaylistStatus              status;


    public Audio103498_PlaylistManager()
    {
        // Names the IntentService worker thread.
        super("Audio103498_PlaylistManager");
        // Sets only the field. The preferences keep whatever an earlier instance wrote until this
        // instance calls setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Null until a load or expansion succeeds or setCurrentPlaylist stores one.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the cached playlist only when it is fresh. Every other outcome returns null and
     * leaves the reason in the status: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
     * read ended cancelled without an exception.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // A new cache for every load, kept in the field so a CANCEL arriving during readFile can
        // mark this very object.
        playlistFile = new PlaylistCache();
        if (playlistFile != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the age.
                long currentTime = System.currentTimeMillis();
                // Either throws, or leaves the cache with a timestamp, or marks it failed or
                // cancelled. The checks below look at those states in that order.
                playlistFile.readFile(this, playlistFilename);
                if (!(playlistFile.isCancelled() || playlistFile.isFailed())) {
                    long ageMilliSecs = currentTime - playlistFile.timestamp;
                    // A max age of zero or less turns the check off. A negative age, from a
                    // timestamp in the future, counts as stale. With the one-day default, a file
                    // written 90,000,000 ms ago is stale.
                    if (maxAgeMillisecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a file that passes the age check is turned into a Playlist.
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
     * Reads the last status written by setStatus, or UNKNOWN if none was written. The stored
     * string must name a PlaylistStatus constant, otherwise valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus  status  = PlaylistStatus.UNKNOWN;
        // Same preferences name and key that setStatus writes. The static helpers below all go
        // through here.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivoro.soundeffect.Audio103498.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The default is never used because contains was checked first.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Lets a caller store the playlist that the next EXPAND or SAVE job reads from
     * currentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Without them, or when writing throws
     * IOException, it ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            // SAVING keeps onDestroy from cancelling the cache while it writes.
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist for writing. onDestroy leaves this cache alone because the status
            // is already SAVING.
            playlistFile = new PlaylistCache(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.writeFile(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivoro.soundeffect.Audio103498.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", playlistFilename);
                sendBroadcast(intent);
                // Skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or a failed write. The error
        // broadcast carries the filename when it is non-null, and never an identifier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Sets the field before persisting because broadcastError reads it, so callers must set the
     * status before broadcasting. commit() writes synchronously, so a poller sees the new status
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        // One preferences file and one key hold the status for every job, so only the latest
        // status survives.
        SharedPreferences prefs = getSharedPreferences("com.mivoro.soundeffect.Audio103498.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and identifier are added only when non-null, so receivers must cope with either
     * extra being absent.
     */
    private void broadcastError(String playlistFilename, String playlistIdentifier)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivoro.soundeffect.Audio103498.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports this instance's last status, so callers must call setStatus before
        // broadcastError to report the right cause.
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
     * These helpers read the stored status, not a live job. It stays as the last job left it after
     * the service stops.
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
                // Sets the state field directly. A LOAD that checks isCancelled afterwards then
                // reports CANCELLED_LOADING.
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        // Unlike the cache, the builder is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        String    action;
        String    filename;
        Playlist  playlist;

        if (workIntent != null) {
            action = workIntent.getAction();
            if ("com.mivoro.soundeffect.Audio103498.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the filename check, so isLoadingOrExpanding answers true for the
                // whole load, including the empty-filename path.
                setStatus(PlaylistStatus.LOADING);
                filename = workIntent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
                // default maximum age: one day
                long maxAgeMillisecs = workIntent.getLongExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename is reported as ERROR_LOADING without touching the
                // cache.
                if (!(filename == null || "".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist read before CANCEL
                    // arrived is discarded.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A builder left cancelled by an earlier EXPAND on this instance also
                        // turns this load into CANCELLED_LOADING, because expander is never
                        // cleared.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                        else {
                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent intent = new Intent();
                                    intent.setAction("com.mivoro.soundeffect.Audio103498.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Set before the broadcast, so receivers calling
                                    // getCurrentPlaylist see the new playlist.
                                    currentPlaylist = playlist;
                                    intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", filename);
                                    sendBroadcast(intent);
                                }
                            } else {
                                Intent intent = new Intent();
                                intent.setAction("com.mivoro.soundeffect.Audio103498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Carries the status loadPlaylist left behind, which tells
                                // receivers why nothing loaded.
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
            } else if ("com.mivoro.soundeffect.Audio103498.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on whatever currentPlaylist holds. With none loaded it ends in
                // ERROR_EXPANDING with no identifier.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    // The folder serves as the playlist identifier in every error broadcast this
                    // branch sends.
                    String  playlistIdentifier      = playlist.getFolder();
                    // Each resource id defaults to 0, which is not a valid id, and getStringArray
                    // then throws Resources.NotFoundException. Senders must supply all four.
                    int     filesResId              = workIntent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", 0);
                    int     titlesResId             = workIntent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int     descriptionsResId       = workIntent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int     trackTypesResId         = workIntent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String  playlistFilename        = workIntent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
                    // Saving also needs the flag set and a filename other than the empty string.
                    // savePlaylist rejects a null filename itself.
                    boolean saveAfterExpanding      = (!"".equals(playlistFilename) && workIntent.getBooleanExtra(
                                                          "com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    // A CANCEL seen before building returns at once, so nothing is built and
                    // nothing is saved.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getFolder());
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new builder for each expansion, seeded with the folder and title.
                            // It is kept in the field so CANCEL or onDestroy can cancel it while
                            // build runs.
                            expander = new PlaylistBuilder(playlist.getFolder(), playlist.getTitle());
                            if (expander != null) {
                                // The four arrays are passed to addTracks in this order: files,
                                // titles, descriptions, track types.
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescripts = resources.getStringArray(descriptionsResId);
                                String[] trackIds = resources.getStringArray(trackTypesResId);
                                // Also keeps the fetch mode, modes and class of the track-less
                                // playlist the activity handed over.
                                expandedPlaylist = expander
                                        .setVersion(playlist.getVersion())
                                        .setCategory(playlist.getCategory())
                                        .setDescription(playlist.getDescription())
                                        .setArtwork(playlist.getArtwork())
                                        .setFetchMode(playlist.getFetchMode())
                                        .setPlaylistMode(playlist.getPlaylistMode())
                                        .setRepeatMode(playlist.getRepeatMode())
                                        .setClassName(playlist.getClassName())
                                        .addTracks(fileNames, trackTitles, trackDescripts, trackIds)
                                        .build();
                            }
                        }
                    }
                    // Checked after build, so a CANCEL that arrived during the build wins over the
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent intent = new Intent();
                            intent.setAction("com.mivoro.soundeffect.Audio103498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            // The success broadcast identifies the playlist by folder only, with
                            // no filename.
                            intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getFolder());
                            sendBroadcast(intent);
                        }
                        // Runs after the EXPANDED broadcast, so a failed save leaves the expanded
                        // playlist current and only adds an ERROR broadcast with ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdentifier);
                    }
                } else {
                    // No current playlist, so the error has neither a filename nor an identifier.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivoro.soundeffect.Audio103498.PlaylistManager.action.SAVE".equals(action)) {
                // Set here as well as inside savePlaylist, so the SAVING guard in onDestroy also
                // holds when savePlaylist rejects its arguments.
                setStatus(PlaylistStatus.SAVING);
                // Saves currentPlaylist; no playlist travels in the intent.
                savePlaylist(currentPlaylist, workIntent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivoro.soundeffect.Audio103498.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing - implementation in onStartCommand()
            }
        }
    }

    /**
     * CANCEL is handled here because onStartCommand runs on the main thread at once.
     * onHandleIntent would only see it after the current job finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            if ("com.mivoro.soundeffect.Audio103498.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Seen by onHandleIntent on the worker thread through the volatile field. It
                // affects the job running now and later ones on this instance.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which runs onDestroy. IntentService then quits its worker
                // looper, so intents still queued are not handled.
                stopSelf();
            }
        }
        // Still passed on, so the CANCEL intent is queued as well; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
