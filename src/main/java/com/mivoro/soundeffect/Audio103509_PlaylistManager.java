/*
 * Queues playlist load, expand and save requests onto a single IntentService worker thread and
 * announces each result by broadcast. It also keeps a status name in its own private
 * SharedPreferences file so that other components can poll it. LOAD fills a static current
 * playlist from a cached file when the file is within a maximum age. EXPAND rebuilds that playlist
 * with tracks from string-array resources and can save the result, while SAVE writes it out. A
 * CANCEL start request is handled immediately on the main thread by flagging the service and the
 * live cache or builder. Extra keys lack the class-specific segment used in the action, broadcast
 * and preference names.
 */
package com.mivoro.soundeffect;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio103509_PlaylistManager extends IntentService {
	/**
	 * Static and so shared across instances: set by LOAD and EXPAND, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last stored status; broadcastError and the not-loaded broadcast read it, so it
	 * must be updated before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A new cache is assigned for every load and save; volatile because the main-thread callbacks
	 * read it.
	 */
	private volatile PlaylistCache storage;
	private volatile PlaylistBuilder expander;
	/**
	 * Becomes true only on a CANCEL start request and stays true, so later LOADs with a filename
	 * and EXPANDs with a current playlist on this instance report cancellation.
	 */
	private volatile boolean cancelled;


	public Audio103509_PlaylistManager() {
		super("Audio103509_PlaylistManager");
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Yields a playlist only for a successful, fresh read, and null otherwise with the cause left
	 * in the status. Age is the read time minus the cache timestamp. For example, with maxAge
	 * 86,400,000 ms, age 100,000,000 gives STALE, age 5,000 gives FRESH, and age -10 (a timestamp
	 * after now) gives STALE. A maxAge of zero or below skips the age test.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.storage = new PlaylistCache();

		if (this.storage != null) {
			try {
				// Taken before reading, so the duration of the read does not inflate the age.
				long mills = System.currentTimeMillis();
				this.storage.readFile(this, filename);

				// A cancelled, non-failed read sets no status here, so LOADING stays in place
				// until the caller acts.
				if (!this.storage.isCancelled() && !this.storage.isFailed()) {
					long age = mills - this.storage.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.storage.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.storage.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

			catch (FileNotFoundException fnf) {
				// The narrower exception is caught first so that a missing file is reported as
				// NOT_FOUND, distinct from ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException io) {
				io.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Lets any component read the last stored status, and gives UNKNOWN if none is stored. valueOf
	 * needs an exact constant name, which holds because setStatus stores name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(
						"com.mivoro.soundeffect.Audio103509.PlaylistManager",
						Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A new cache wraps p and writes it to filename; success broadcasts PLAYLIST_SAVED. A null
	 * playlist, a null or empty filename, or a write IOException leads to ERROR_SAVING and an
	 * ERROR broadcast that carries the filename only if it is not null.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		this.storage = new PlaylistCache(p);
		
		if (this.storage != null) {
			try {
				this.storage.writeFile(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent msg = new Intent();
				msg.setAction("com.mivoro.soundeffect.Audio103509.PlaylistManager.broadcast.PLAYLIST_SAVED");
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				msg.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(msg);
				// The early return means the ERROR_SAVING steps below run only after an exception.
				return;
			}

			catch (IOException io) {
				io.printStackTrace();
			}

			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}


	/**
	 * Keeps the field and the preference in step; commit() is synchronous, so the stored value is
	 * in place before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivoro.soundeffect.Audio103509.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}


	/**
	 * The STATUS extra is taken from the field, so the error status must be set beforehand;
	 * filename and id are optional.
	 */
	private void broadcastError(String filename, String id) {
		Intent msg = new Intent();
		msg.setAction("com.mivoro.soundeffect.Audio103509.PlaylistManager.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			msg.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			msg.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(msg);
	}


	/**
	 * Each of these reads the preference on every call, so callers see the worker thread's latest
	 * status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// A save under way is left running so its file is completed, while a load is flagged
		// cancelled and the builder, if pending or running, is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.storage != null
					&& (this.storage.isPending() || this.storage.isRunning())) {
				this.storage.state = TaskState.CANCELLED;
			}
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Handles one queued intent at a time on the worker thread; a null or unrecognised action is
	 * ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivoro.soundeffect.Audio103509.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written first, even for a request about to be rejected for lacking a
				// filename.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours, that is 86,400,000 ms, small enough for the int arithmetic
				// before the cast.
				long maxAge = intent.getLongExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) ((1000 * 60) * 60) * 24);
				Playlist p = null;

				if (filename != null && !"".equals(filename)) {
					p = this.loadPlaylist(filename, maxAge);

					// A cancel that arrives through onStartCommand during the read takes priority,
					// so a playlist read in the meantime is dropped and CANCELLED_LOADING is
					// reported.
					if (!this.cancelled
							&& (this.storage == null || !this.storage.isCancelled())
							&& (this.expander == null || !this.expander.isCancelled())) {
						if (p != null && p != null) {
							Intent msg = new Intent();
							msg.setAction("com.mivoro.soundeffect.Audio103509.PlaylistManager.broadcast.PLAYLIST_LOADED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored as the shared playlist before broadcasting, so receivers can
							// read it at once.
							Audio103509_PlaylistManager.currentPlaylist = p;
							msg.putExtra(
									"com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
									filename);
							this.sendBroadcast(msg);
						} else {
							// STATUS holds STALE, NOT_FOUND or ERROR_LOADING.
							Intent msg = new Intent();
							msg.setAction("com.mivoro.soundeffect.Audio103509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							msg.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS",
									this.status.name());
							msg.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
									filename);
							this.sendBroadcast(msg);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Needs a playlist already set by LOAD or setCurrentPlaylist; with none,
				// ERROR_EXPANDING is broadcast with neither filename nor id.
				Playlist p = Audio103509_PlaylistManager.currentPlaylist;
				if (p != null) {
					// Captured up front because p is rebuilt below; error broadcasts use this
					// original folder.
					String id = p.getFolder();
					
					// A missing resource-id extra becomes 0, and getStringArray throws
					// Resources.NotFoundException for an id with no array.
					int fileLinksArrayId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", 0);
					int trackTitlesArrayId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", 0);
					int trackDescriptionsArrayId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set the save
					// is attempted and fails with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, p.getFolder());
						return;
					} else if (p != null) {
						Resources resources = this.getResources();	
						if (resources != null) {
							// Seeded with the folder and title, then given the old description,
							// author and tracks before the resource tracks are appended.
							this.expander = new PlaylistBuilder(p.getFolder(), p.getTitle());
							if (this.expander != null) {
								String[] fileLinks = resources.getStringArray(fileLinksArrayId);
								String[] trackTitles = resources.getStringArray(trackTitlesArrayId);
								String[] trackDescriptions = resources.getStringArray(trackDescriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								
								p = this.expander.setTitle(p.getTitle())
										.setDescription(p.getDescription())
										.setAuthor(p.getAuthor())
										.setTracks(p.getTracks())
										.addTracks(fileLinks, trackTitles, trackDescriptions, trackTypes)
										.build();
							} else {
								p = null;
							}
						} else {
							p = null;
						}
					}

					// Cancellation is checked after the build, so a builder cancelled during the
					// build reports CANCELLED_EXPANDING rather than success.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					} else if (p != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent msg = new Intent();
							msg.setAction("com.mivoro.soundeffect.Audio103509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The rebuilt playlist replaces the shared one before the broadcast.
							Audio103509_PlaylistManager.currentPlaylist = p;
							msg.putExtra(
									"com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID",
									p.getFolder());
							this.sendBroadcast(msg);
						}
						// The save happens after EXPANDED is announced, after which the status
						// moves to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(p, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when the current playlist or the
				// filename is missing.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio103509_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME"));
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}


	/**
	 * Called on the main thread for each start request before queuing, which lets CANCEL interrupt
	 * work already running in onHandleIntent; super still enqueues the CANCEL intent, which then
	 * does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (this.storage != null) {
					this.storage.state = TaskState.CANCELLED;
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Only these three actions are constants; the LOAD action and the extra keys are written
	 * inline.
	 */
	public static final String ACTION_EXPAND = "com.mivoro.soundeffect.Audio103509.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivoro.soundeffect.Audio103509.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivoro.soundeffect.Audio103509.PlaylistManager.action.SAVE";

}
