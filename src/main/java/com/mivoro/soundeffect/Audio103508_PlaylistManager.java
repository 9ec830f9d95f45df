/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome both as a broadcast and as a status name kept in a private
 * SharedPreferences file. LOAD reads a cached file into the static current playlist if the file is
 * not older than a maximum age. EXPAND rebuilds that playlist with extra tracks taken from
 * string-array resources and may then save it, and SAVE writes the current playlist to a file.
 * CANCEL is handled in onStartCommand on the main thread, where it flags the service and the
 * active cache or builder. Static helpers let other components read the stored status.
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
public class Audio103508_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by the static accessors: LOAD fills it, EXPAND reads and
	 * replaces it, and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus; error and not-loaded broadcasts read it, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and save, and touched from the main thread by onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile PlaylistCache manager;
	private volatile PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL start request and never cleared, so for the rest of this instance's
	 * life a LOAD with a filename ends in CANCELLED_LOADING and an EXPAND with a current playlist
	 * ends in CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;


	public Audio103508_PlaylistManager() {
		super("Audio103508_PlaylistManager");
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Returns a playlist only when the cache was read without failure and is fresh; every other
	 * outcome returns null and leaves the reason in the status. Age is now minus the cache
	 * timestamp. With the default maxAge of 86,400,000 ms, a file stamped 90,000,000 ms ago is
	 * STALE and one stamped 1,000 ms ago is FRESH, while a future timestamp (negative age) is
	 * STALE. A maxAge of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.manager = new PlaylistCache();

		if (this.manager != null) {
			try {
				// The clock is read before the file, so time spent reading does not count toward
				// the age.
				long mills = System.currentTimeMillis();
				this.manager.readFile(this, filename);

				// A cancelled load sets no status here, so the caller's LOADING remains.
				if (!this.manager.isCancelled() && !this.manager.isFailed()) {
					long age = mills - this.manager.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.manager.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.manager.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

			catch (FileNotFoundException fnf) {
				// The missing-file catch comes ahead of the general IOException one, so it yields
				// NOT_FOUND rather than ERROR_LOADING.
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
	 * Reads the stored status so any component can query it, and gives UNKNOWN when nothing is
	 * stored. The text goes through valueOf, so it must be a constant name, which setStatus
	 * ensures by writing name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(
						"com.mivoro.soundeffect.Audio103508.PlaylistManager",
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
	 * Writes p to filename through a new cache and broadcasts PLAYLIST_SAVED on success. A null
	 * playlist, a null or empty filename, or an IOException from the write each end in
	 * ERROR_SAVING plus an ERROR broadcast, which carries no filename when it is null.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		this.manager = new PlaylistCache(p);
		
		if (this.manager != null) {
			try {
				this.manager.writeFile(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent msg = new Intent();
				msg.setAction("com.mivoro.soundeffect.Audio103508.PlaylistManager.broadcast.PLAYLIST_SAVED");
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				msg.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(msg);
				// Returning here keeps the failure steps below for the exception path only.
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
	 * Updates the field and the stored copy together. commit() writes synchronously, so a receiver
	 * that calls getStatus after the following broadcast sees this value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivoro.soundeffect.Audio103508.PlaylistManager",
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
	 * Sends the name held in the status field, so callers set the error status first; filename and
	 * id are added only when not null.
	 */
	private void broadcastError(String filename, String id) {
		Intent msg = new Intent();
		msg.setAction("com.mivoro.soundeffect.Audio103508.PlaylistManager.broadcast.ERROR");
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
	 * These checks read the preferences afresh on each call, so they reflect the latest setStatus
	 * from the worker thread.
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
		// A save in progress is not marked cancelled, so its write can finish; a pending or
		// running load is marked cancelled, and a pending or running builder is always cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.manager != null
					&& (this.manager.isPending() || this.manager.isRunning())) {
				this.manager.state = TaskState.CANCELLED;
			}
		}

		if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
			this.builder.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Runs on the worker thread, one intent at a time in arrival order; the action selects the
	 * branch, and an unknown or null action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivoro.soundeffect.Audio103508.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before the filename is checked, so even a rejected request
				// reports LOADING for a moment.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms, which
				// fits in the int product before the cast.
				long maxAge = intent.getLongExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) ((1000 * 60) * 60) * 24);
				Playlist p = null;

				if (filename != null && !"".equals(filename)) {
					p = this.loadPlaylist(filename, maxAge);

					// A cancel can arrive through onStartCommand while the file is read; any of
					// the three cancel markers sends the request to CANCELLED_LOADING, even if a
					// playlist was read.
					if (!this.cancelled
							&& (this.manager == null || !this.manager.isCancelled())
							&& (this.builder == null || !this.builder.isCancelled())) {
						if (p != null && p != null) {
							Intent msg = new Intent();
							msg.setAction("com.mivoro.soundeffect.Audio103508.PlaylistManager.broadcast.PLAYLIST_LOADED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist before the
							// broadcast, so receivers can fetch it with getCurrentPlaylist.
							Audio103508_PlaylistManager.currentPlaylist = p;
							msg.putExtra(
									"com.mivoro.soundeffect.PlaylistManager.extra.FILENAME",
									filename);
							this.sendBroadcast(msg);
						} else {
							// STATUS is STALE, NOT_FOUND or ERROR_LOADING.
							Intent msg = new Intent();
							msg.setAction("com.mivoro.soundeffect.Audio103508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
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

				// EXPAND works on the shared playlist, so a LOAD or setCurrentPlaylist must have
				// set it; without one the request ends in ERROR_EXPANDING with no id.
				Playlist p = Audio103508_PlaylistManager.currentPlaylist;
				if (p != null) {
					// The folder is kept as the id for error broadcasts because p is replaced by
					// the rebuilt playlist below.
					String id = p.getFolder();
					
					// All four array ids default to 0 when the extra is absent, and getStringArray
					// throws Resources.NotFoundException for an id that names no array.
					int fileLinksArrayId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", 0);
					int trackTitlesArrayId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", 0);
					int trackDescriptionsArrayId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a missing filename still turns the save on when
					// the flag is set, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, p.getFolder());
						return;
					} else if (p != null) {
						Resources resources = this.getResources();	
						if (resources != null) {
							// The new builder starts from the old folder and title, copies the
							// description, author and existing tracks, then appends the tracks
							// made from the four resource arrays.
							this.builder = new PlaylistBuilder(p.getFolder(), p.getTitle());
							if (this.builder != null) {
								String[] fileLinks = resources.getStringArray(fileLinksArrayId);
								String[] trackTitles = resources.getStringArray(trackTitlesArrayId);
								String[] trackDescriptions = resources.getStringArray(trackDescriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								
								p = this.builder.setTitle(p.getTitle())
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

					// Checked after building, so a cancel that reached the builder during the
					// build wins over a finished result.
					if (this.builder != null && this.builder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					} else if (p != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent msg = new Intent();
							msg.setAction("com.mivoro.soundeffect.Audio103508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before it is announced.
							Audio103508_PlaylistManager.currentPlaylist = p;
							msg.putExtra(
									"com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID",
									p.getFolder());
							this.sendBroadcast(msg);
						}
						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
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
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio103508_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME"));
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}


	/**
	 * Runs on the main thread as each start request arrives, before the intent is queued, so
	 * CANCEL reaches work that onHandleIntent is already doing. The intent still goes to super,
	 * which queues it, and the CANCEL branch there does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (this.manager != null) {
					this.manager.state = TaskState.CANCELLED;
				}
				
				if (this.builder != null) {
					this.builder.cancel();
				}
				
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Action names for EXPAND, CANCEL and SAVE; the LOAD action and all extra keys are written
	 * inline where they are used.
	 */
	public static final String ACTION_EXPAND = "com.mivoro.soundeffect.Audio103508.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivoro.soundeffect.Audio103508.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivoro.soundeffect.Audio103508.PlaylistManager.action.SAVE";

}
