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
 * This class is responsible for managing the current {@link Playlist}: loading it from and saving it
 * to storage, using the {@link PlaylistCache}, and expanding it, making use of {@link PlaylistBuilder}.
 * Its status is kept in {@link SharedPreferences} so that clients can ask what it is doing, and the
 * results of its actions are reported through broadcasts.
 */
public class Audio103522_PlaylistManager extends IntentService {
    /**
     * {@link Intent} action to load a {@link Playlist}.<br>
     * It may include the following as extras:
     * <ul>
     * <li>{@link #EXTRA_FILENAME} - {@link String}
     * (required) name of the file to load the {@link Playlist} from</li>
     * <li>{@link #EXTRA_MAX_AGE_MILLISECS} - {@code long}
     * (optional) maximum age in milli-seconds to accept from the file to be loaded;
     * the default value is 24 hours (24 x 60 x 60 x 1000 milli-seconds = 86,400,000
     * milli-seconds)</li>
     * </ul>
     */
    public static final String ACTION_LOAD =
            "com.mivoro.soundeffect.Audio103522.PlaylistManager.action.LOAD";

    /**
     * {@link Intent} action to save the current {@link Playlist}.<br>
     * It may include the following as extras:
     * <ul>
     * <li>{@link #EXTRA_FILENAME} - {@link String} (required)
     * name of the file to save the {@link Playlist} to, which is the current playlist</li>
     * </ul>
     */
    public static final String ACTION_SAVE =
            "com.mivoro.soundeffect.Audio103522.PlaylistManager.action.SAVE";

    /**
     * {@link Intent} action to expand the current {@link Playlist}.<br>
     * It may include the following as extras:
     * <ul>
     * <li>{@link #EXTRA_FILES_RES_ID} - {@code int} (required)
     * resource ID of an array of file names (of the expanded {@link Playlist})</li>
     * <li>{@link #EXTRA_TITLES_RES_ID} - {@code int} (required)
     * resource ID of an array of titles (of the expanded {@link Playlist})</li>
     * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID} - {@code int} (required)
     * resource ID of an array of descriptions (of the expanded {@link Playlist})</li>
     * <li>{@link #EXTRA_TRACK_TYPES_RES_ID} - {@code int} (required)
     * resource ID of an array of track types (of the expanded {@link Playlist})</li>
     * <li>{@link #EXTRA_FILENAME} - {@link String} (optional) name of the file to save the
     * {@link Playlist} to</li>
     * <li>{@link #EXTRA_SAVE_AFTER_EXPANDING} - {@code boolean} (here only, optional) a
     * {@code boolean} to say whether or not to save the newly-expanded
     * {@link Playlist}; if {@code true} and the file name is not empty, the
     * newly-expanded {@link Playlist} will be saved after expansion</li>
     * </ul>
     */
    public static final String ACTION_EXPAND =
            "com.mivoro.soundeffect.Audio103522.PlaylistManager.action.EXPAND";

    /**
     * {@link Intent} action to cancel the running operation. No extras need be set.<br>
     */
    public static final String ACTION_CANCEL =
            "com.mivoro.soundeffect.Audio103522.PlaylistManager.action.CANCEL";

    /**
     * Broadcast {@link Intent} action sent when a {@link Playlist} has been loaded.<br>
     * It includes the following extras:
     * <ul>
     * <li>{@link #EXTRA_FILENAME} - {@link String} name of the file the {@link Playlist}
     * was loaded from</li>
     * </ul>
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivoro.soundeffect.Audio103522.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast {@link Intent} action sent when a {@link Playlist} has not been loaded.<br>
     * It includes the following extras:
     * <ul>
     * <li>{@link #EXTRA_STATUS} - {@link String} status captured at the end of the
     * loading operation</li>
     * <li>{@link #EXTRA_FILENAME} - {@link String} name of the file the {@link Playlist}
     * was to be loaded from</li>
     * </ul>
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivoro.soundeffect.Audio103522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast {@link Intent} action sent when a {@link Playlist} has been saved.<br>
     * It includes the following extras:
     * <ul>
     * <li>{@link #EXTRA_FILENAME} - {@link String} name of the file the {@link Playlist}
     * was saved to</li>
     * </ul>
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivoro.soundeffect.Audio103522.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast {@link Intent} action sent when loading, expanding or saving a {@link Playlist}
     * has failed or been cancelled.<br>
     * It includes the following extras:
     * <ul>
     * <li>{@link #EXTRA_STATUS} - {@link String} status captured at the end of the
     * operation</li>
     * <li>{@link #EXTRA_FILENAME} - {@link String} (if known) name of the file the
     * {@link Playlist} was loaded from or saved to</li>
     * <li>{@link #EXTRA_PLAYLIST_ID} - {@link String} (if known) ID of the playlist</li>
     * </ul>
     */
    public static final String BROADCAST_ERROR =
            "com.mivoro.soundeffect.Audio103522.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast {@link Intent} action sent when a {@link Playlist} has been expanded.<br>
     * It includes the following extras:
     * <ul>
     * <li>{@link #EXTRA_PLAYLIST_ID} - {@link String} expanded playlist ID</li>
     * </ul>
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivoro.soundeffect.Audio103522.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The status extra.
     */
    public static final String EXTRA_STATUS =
            "com.mivoro.soundeffect.PlaylistManager.extra.STATUS";

    /**
     * The files resource ID extra.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The titles resource ID extra.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The descriptions resource ID extra.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The track types resource ID extra.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The maximum age extra.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The file name extra.
     */
    public static final String EXTRA_FILENAME =
            "com.mivoro.soundeffect.PlaylistManager.extra.FILENAME";

    /**
     * The save after expanding extra.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The playlist ID extra.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * the name of the {@link SharedPreferences} file, into which this service writes its status.
     */
    public static final String PREFS_NAME = "com.mivoro.soundeffect.Audio103522.PlaylistManager";

    /**
     * the key for the status.
     */
    public static final String PREFS_KEY_STATUS = "STATUS";

    // current playlist, initially null until one is loaded or expanded
    private static Playlist currentPlaylist = null;

    // private members
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns these and the main thread reads them in
     * onStartCommand and onDestroy to cancel running work.
     */
    private volatile PlaylistBuilder expander;
    private volatile PlaylistCache playlistStore;
    // default status is unknown
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio103522_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio103522_PlaylistManager");
    }

    /**
     * Read the current {@link PlaylistStatus} from the {@link SharedPreferences} maintained by this
     * manager.
     *
     * @param context  current application {@link Context} (required) needed to instantiate the
     *                 {@link SharedPreferences}
     * @return current {@link PlaylistStatus} or {@link PlaylistStatus#UNKNOWN} if no status has
     * been stored
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN by default
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant. The default passed to getString is not reached, because contains was
            // checked first.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param context current application {@link Context} (required) needed to instantiate the
     *                {@link SharedPreferences}
     * @return {@code true} if the current {@link PlaylistStatus} indicates that a playlist is
     * currently being expanded, or {@code false} otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        // This is the last status written, and it persists after the service stops; a process
        // ended mid-expansion leaves EXPANDING stored.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context current application {@link Context} (required) needed to instantiate the
     *                {@link SharedPreferences}
     * @return {@code true} if the current {@link PlaylistStatus} indicates that a playlist is
     * currently being loaded or expanded, or {@code false} otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context current application {@link Context} (required) needed to instantiate the
     *                {@link SharedPreferences}
     * @return {@code true} if the current {@link PlaylistStatus} indicates that a playlist is
     * currently being saved or expanded, or {@code false} otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return the current {@link Playlist} ({@code null} until one is loaded or expanded)
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current {@link Playlist} to be managed by this service.
     *
     * @param playlist current {@link Playlist}
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Static, so one playlist per class is shared by every instance and kept only in memory
        // for the life of the process.
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // a running save is left alone; a running load of the store is marked as cancelled
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is not interrupted on destroy; otherwise a store that is still
            // loading or saving is marked CANCELLED through its state field.
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = TaskState.CANCELLED;
            }
        }
        // a preparing or expanding builder is cancelled
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Only a builder still preparing or expanding is cancelled; a finished one is left as
            // is.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Load the {@link Playlist} from the specified file.
     *
     * @param fileUri    file name holding the {@link Playlist}
     * @param maxAgeMSec maximum permitted age in milli-seconds of the playlist; any age is
     *                   accepted if it is not positive
     * @return newly-loaded {@link Playlist} or {@code null} if unable to load the playlist
     */
    private Playlist loadPlaylist(final String fileUri, final long maxAgeMSec) {
        Playlist newPlaylist = null;

        // a new playlist store for each load
        playlistStore = new PlaylistCache();
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.readFile(this, fileUri);
                // When the store reports cancelled without throwing, no status is set here and
                // null is returned; a failed read without throwing sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Age is measured from the time taken before load, so time spent loading does
                    // not count. With the default 86,400,000 ms, a file stamped 90,000,000 ms
                    // before now gives STALE. A timestamp after now gives a negative age and is
                    // also STALE. A maxAgeMSec of zero or less accepts any age.
                    long age = (now - playlistStore.timestamp);
                    if (maxAgeMSec > 0 && (age < 0 || age > maxAgeMSec)) {
                        // too old (or from the future), so the status is STALE
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after readPlaylist returns; an IOException from it
                        // lands in the ERROR_LOADING branch below.
                        newPlaylist = playlistStore.toPlaylist(this);
                        // now we have a playlist, so the status is FRESH
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // leave newPlaylist reference null and set status as NOT_FOUND
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // leave newPlaylist reference null and set status as ERROR_LOADING
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Save the specified {@link Playlist} to the named file in the device storage.
     *
     * @param playlist playlist to save
     * @param fileName name of the file to which to write the playlist
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, or a null or empty file name, fails at once with ERROR_SAVING. A null
        // name leaves the file name extra out of the error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // saving
            setStatus(PlaylistStatus.SAVING);

            // a new playlist store holding the playlist to save
            playlistStore = new PlaylistCache(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.writeFile(this, fileName);
                    // SAVED is written before the broadcast so a receiver reading the status sees
                    // the final value; a failed save sends BROADCAST_ERROR instead.
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast intent to inform of result (only when successful)
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        boolean save = false;

        if (intent != null) {
            final String action = intent.getAction();

            final String fileName;
            final String playlistId;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileUrl = intent.getStringExtra(EXTRA_FILENAME);
                // the maximum age defaults to one day
                final long maxAgeMSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty file name fails with ERROR_LOADING without touching storage.
                if (fileUrl != null && !"".equals(fileUrl)) {
                    Playlist loadedPlaylist = loadPlaylist(fileUrl, maxAgeMSec);

                    // check we haven't been told to cancel and neither the playlist store nor
                    // the expander has been cancelled
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancellation wins over the load result: a playlist read by the store is
                        // dropped here, and the current playlist stays as it was.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileUrl, null);
                    } else
                        if (loadedPlaylist == null) {
                            // broadcast intent to inform of error result
                            Intent doneIntent = new Intent();
                            // Sent when the load ends without a playlist and without cancellation;
                            // the status extra tells STALE, NOT_FOUND and ERROR_LOADING apart.
                            doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status was set while loading
                            doneIntent.putExtra(EXTRA_STATUS, status.name());
                            doneIntent.putExtra(EXTRA_FILENAME, fileUrl);
                            sendBroadcast(doneIntent);
                        } else {
                            if (loadedPlaylist != null) {
                                // we don't report the status here because it has been saved elsewhere
                                Intent doneIntent = new Intent();
                                // The current playlist is replaced before this broadcast is sent,
                                // so a receiver calling getCurrentPlaylist sees the loaded one.
                                // The stored status stays FRESH from loadPlaylist.
                                doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // here's where we assign the current playlist object property (our
                                // primary output)
                                setCurrentPlaylist(loadedPlaylist);
                                // broadcast the file name so clients can tell which playlist was loaded
                                doneIntent.putExtra(EXTRA_FILENAME, fileUrl);
                                // send the broadcast
                                sendBroadcast(doneIntent);
                            }
                        }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileUrl, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Written before any work so isExpanding and the other checks report it for the
                // whole expansion.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    // onto the expander!
                    Playlist expandedPlaylist = null;
                    // Taken from the old playlist so that error broadcasts after a failed or
                    // cancelled expansion can still name it.
                    playlistId = oldPlaylist.getFolder();
                    // The four resource IDs are required: a missing extra gives 0, which names no
                    // resource, so getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trckttypsResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A file name of "" gives false whatever the extra says. A missing file name
                    // (null) passes this test, and savePlaylist then reports ERROR_SAVING. The
                    // current false value of save is the default when the extra is absent.
                    save = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    save);
                    // The flag is checked only once, before the builder is made; a cancel after
                    // this point reaches the work through expander.cancel.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.getFolder());
                        return;
                    } else
                        if (oldPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder is stored in the field before the arrays are read
                                // and build runs, so a cancel arriving meanwhile can reach it
                                // through onStartCommand or onDestroy. It is given the old
                                // playlist's ID and name.
                                expander = new PlaylistBuilder(oldPlaylist.getFolder(),
                                        oldPlaylist.getTitle());
                                if (expander != null) {
                                    // getting string arrays from the resources
                                    final String[] fileArray = res.getStringArray(filesResId);
                                    final String[] titleArray = res.getStringArray(titlesResId);
                                    final String[] descArray = res.getStringArray(descsResId);
                                    final String[] trckttypArray = res.getStringArray(trckttypsResId);
                                    expandedPlaylist = expander.setTracks(oldPlaylist.getTracks())
                                            .setTitle(oldPlaylist.getTitle())
                                            .setDescription(oldPlaylist.getDescription())
                                            .setExtras(oldPlaylist.getExtras())
                                            .addTracks(fileArray, titleArray, descArray,
                                                    trckttypArray)
                                            .build();
                                }
                            }
                        }
                    newPlaylist = expandedPlaylist;

                    if ((expander != null && expander.isCancelled())) {
                        // the expander has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                        if (newPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (newPlaylist != null) {
                                // we don't report the status here because we send the newly-expanded playlist
                                Intent doneIntent = new Intent();
                                // The current playlist is replaced before this broadcast is sent,
                                // so a receiver calling getCurrentPlaylist sees the expanded one.
                                doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // here's where we assign the current playlist object property (our primary output)
                                setCurrentPlaylist(newPlaylist);
                                // broadcast the playlist ID so clients can tell if the playlist is theirs
                                doneIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        newPlaylist.getFolder());
                                sendBroadcast(doneIntent);
                            }

                            // After saving, the stored status is SAVED or ERROR_SAVING rather than
                            // EXPANDED, and a second broadcast follows the EXPANDED one.
                            if (save) {
                                savePlaylist(newPlaylist, fileName);
                            }
                        }
                } else {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither a file name nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again, or writes ERROR_SAVING when there is no
                // current playlist or no file name.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, while onHandleIntent takes queued
     * intents one at a time on the worker thread. Handling cancel here lets it reach a load, save
     * or expansion that is already running, instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // set our cancelled flag
                cancelled = true;
                // instruct the running tasks to cancel before we stop this service
                if (playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf with no start ID stops the service even if other start requests are
                // still queued.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Set the current {@link PlaylistStatus} in the {@link SharedPreferences} maintained by this
     * manager.
     *
     * @param status current {@link PlaylistStatus} to set
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is what broadcasts report, and the preferences are what readStatus reports to
        // other components, so both change together.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it, and readStatus in another component sees it.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error {@code Intent} with the current status and, if the specified file name or
     * playlist ID isn't {@code null}, include it as an extra.
     *
     * @param fileName   name of the file the {@link Playlist} was loaded/saved to;  may be {@code
     *                   null}
     * @param playlistId ID of the {@link Playlist}; may be {@code null}
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is set/updated elsewhere
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
