/*
 * Runs playlist loading, expansion and saving as queued jobs on a background worker thread, with
 * each job chosen by the Intent action. A load reads a cached file and rejects it when it is older
 * than a limit. An expansion rebuilds the current playlist with tracks from four resource string
 * arrays and can then save it. Each step stores a status name in private shared preferences that
 * the static readers poll, and results go out as broadcasts. The static currentPlaylist passes
 * work from a load to later expansions and saves.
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

public class Audio103505_PlaylistManager extends IntentService {
	
	/**
	 * Mirror of the last value written, read by error broadcasts and by onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A new cache is created for each load or save; a cancel from the main thread sets its state
	 * directly.
	 */
	private volatile PlaylistCache		fileStore;
	/**
	 * Held in a field so that onStartCommand and onDestroy can cancel a running build.
	 */
	private volatile PlaylistBuilder	expander;
	
	/**
	 * Raised by a CANCEL intent on the main thread and checked by the worker.
	 */
	private volatile boolean			cancelled;
	
	/**
	 * Static, so it is shared across service instances and reachable through the static accessors;
	 * it is the input to EXPAND and SAVE.
	 */
	private static Playlist				currentPlaylist;
	
	public Audio103505_PlaylistManager() {
		super("Audio103505_PlaylistManager");
	}

	/**
	 * Accessors.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Work methods.
	 */
	private Playlist loadPlaylist(String filename, long maxa) {
		
		// null is returned unless the read neither fails nor is cancelled and the file is fresh
		// enough; the status written explains any null.
		Playlist playlist 	= null;
		
		fileStore			= new PlaylistCache();
		
		try {
			if (fileStore != null) {
				
				long nmc = System.currentTimeMillis();
				
				fileStore.readFile(this, filename);

				// After a cancelled read, neither branch runs, so the status stays LOADING for
				// onHandleIntent to replace.
				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					
					long age 			= nmc - fileStore.timestamp;
					
					// A maxa of zero or less disables the age check. A negative age, meaning a
					// timestamp ahead of the clock, is treated as stale. Example: with maxa =
					// 3,600,000 and a file stored 4,000,000 ms before nmc, the age exceeds the
					// limit, so STALE is written and no playlist is built.
					if (maxa > 0                && 
						(age < 0 || age > maxa)		) {
						writeStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.toPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				} else if (fileStore.isFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		
		catch(FileNotFoundException fnfe) {
			// FileNotFoundException extends IOException, so this handler must come first to map a
			// missing file to NOT_FOUND.
			writeStatus(PlaylistStatus.NOT_FOUND);
		}
		
		catch (IOException ioe) {
			ioe.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return(playlist);
	}

	/**
	 * Status reading.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// UNKNOWN covers the case where nothing has been stored yet; the preferences name matches
		// writeStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.mivoro.soundeffect.Audio103505.PlaylistManager", 	Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String str = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException on text that is not a PlaylistStatus
				// name.
				status = PlaylistStatus.valueOf(str);
			}
		}
		return(status);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fn) {

		// Stays false on invalid input or on an IOException during the write, so both end in
		// ERROR_SAVING and an error broadcast.
		boolean notified = false;
		
		if (		playlist 	!= null 	&&
					fn 			!= null 	&& !"".equals(fn)) {

			writeStatus(PlaylistStatus.SAVING);
			
			// While the status is SAVING, onDestroy does not cancel this cache.
			fileStore = new PlaylistCache(playlist);
			if (fileStore != null) {
				
				try {
					
					fileStore.writeFile(this, fn);
					
					writeStatus(PlaylistStatus.SAVED);
					
					//	Notify everyone a playlist file
					// was saved.
					Intent i = new Intent();
					i.setAction("com.mivoro.soundeffect.Audio103505.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", fn);
					sendBroadcast(i);
					
					notified = true;
				}
				
				catch(IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		if (!notified) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
		}
	}
	
	private void writeStatus(PlaylistStatus newStatus) {
		
		// The field is updated first so later broadcasts carry this value.
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.mivoro.soundeffect.Audio103505.PlaylistManager", 	Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", newStatus.name());
				// commit is synchronous, so the status is on disk before the next step begins.
				e.commit();
			}
		}
	}
	
	private void broadcastError(String fn, String pi) {
		
		Intent i = new Intent();
		i.setAction("com.mivoro.soundeffect.Audio103505.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so writeStatus must be called before this.
		i.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS", status.name());
		
		if (fn != null) {
			i.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", fn);
		}
		
		if (pi != null) {
			i.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID", pi);
		}
		
		sendBroadcast(i);
	}
	
	/**
	 * Reads the stored status, so any component can query progress without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return(readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Teardown cancels a pending or running load but not a save in progress.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null) {
				if (fileStore.isPending() || fileStore.isRunning()) {
					fileStore.state = TaskState.CANCELLED;
				}
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {
		
		// IntentService runs this on one worker thread, one intent after another.
		if (i != null) {
			String action = i.getAction();
			
			if ("com.mivoro.soundeffect.Audio103505.PlaylistManager.action.LOAD".equals(action)) {
				writeStatus (PlaylistStatus.LOADING);
				String 	fn	= i.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
				// The default limit is 86,400,000 ms, or one day.
				long 	maxa	= i.getLongExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (fn != null && !"".equals(fn)) {
					
					Playlist tmpl = loadPlaylist(fn, maxa);
					
					// Cancellation is tested before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was built.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fn, null);
					}
										
					else if (tmpl != null) {
						if (tmpl != null) {
							//	Notify everyone a playlist file
							// was loaded.
							Intent iLoadSuccess = new Intent();
							iLoadSuccess.setAction("com.mivoro.soundeffect.Audio103505.PlaylistManager.broadcast.PLAYLIST_LOADED");
							iLoadSuccess.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before broadcasting, so receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist = tmpl;
							iLoadSuccess.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", fn);
							sendBroadcast(iLoadSuccess);
						}
					} else {
						//	Notify everyone a playlist file
						// was not loaded.
						Intent iLoadFailed = new Intent();
						iLoadFailed.setAction("com.mivoro.soundeffect.Audio103505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						iLoadFailed.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries whatever loadPlaylist left: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						iLoadFailed.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS", status.name());
						iLoadFailed.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", fn);
						sendBroadcast(iLoadFailed);
					}
				} else {
					// Reached when the file name is null or empty.
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fn, null);
				}
			} 
			
			else if ("com.mivoro.soundeffect.Audio103505.PlaylistManager.action.EXPAND".equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist tmpl = Audio103505_PlaylistManager.currentPlaylist;
				if (tmpl != null) {
					
					// The id is saved before tmpl can change, so error broadcasts below can still
					// name the playlist.
					String 		pi				= tmpl.getFolder();
					
					// Each id must refer to a string array resource; getStringArray throws
					// Resources.NotFoundException for the default 0.
					int 		filesRsrcId 	= i.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", 0);
					int 		titlesRsrcId 	= i.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", 0);
					int 		dscrsRsrcId 	= i.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int 		typesRsrcId 	= i.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String		fn				= i.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
					boolean		saveAfterExp	= false;
					// A null name passes this test, and savePlaylist later turns it into
					// ERROR_SAVING.
					if (!"".equals(fn)) {
						saveAfterExp = i.getBooleanExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// Cancelled before building: tmpl is set to null so no build happens, and the
					// !cancelled guard on the last branch keeps a second, ERROR_EXPANDING
					// broadcast from following this one.
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tmpl.getFolder());
						tmpl = null;
					}

					else if (tmpl != null) {
						
						Resources rsrcs = getResources();
						if (rsrcs != null) {

							expander = new PlaylistBuilder(tmpl.getFolder(), tmpl.getTitle());
							if (expander != null) {

								String[] fileNames 	= rsrcs.getStringArray(filesRsrcId);
								String[] titles		= rsrcs.getStringArray(titlesRsrcId);
								String[] dscrs		= rsrcs.getStringArray(dscrsRsrcId);
								String[] trackTypes	= rsrcs.getStringArray(typesRsrcId);

								// Copies the title, description, creation time and flags of the
								// current playlist into a builder keyed by its folder, then adds
								// tracks from the four parallel arrays; build produces the
								// replacement playlist.
								tmpl = 
									expander .setTitle		(tmpl.getTitle())
											 .setDescription	(tmpl.getDescription())
											 .setCreationTime		(tmpl.getCreationTime())
											 .setFlags		(tmpl.getFlags())
											 .addTracks		(fileNames, titles, dscrs, trackTypes)
											 .build		();
							} else {
								tmpl = null;
							}
						} else {
							tmpl = null;
						}
					}
					
					// A cancel that arrives during the build flags the builder; this check keeps
					// its result from being published.
					if (expander != null && expander.isCancelled()) {
						writeStatus	(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError	(null, pi);
					}
					
					else if (tmpl != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						
						if (tmpl != null) {
							//	Notify everyone a playlist
							// was expanded.
							Intent iLoadSuccess = new Intent();
							iLoadSuccess.setAction("com.mivoro.soundeffect.Audio103505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							iLoadSuccess.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = tmpl;
							iLoadSuccess.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID", tmpl.getFolder());
							sendBroadcast(iLoadSuccess);
						}
						
						//	Save the expanded Playlist after expanding.
						if (saveAfterExp) { savePlaylist(tmpl, fn); }
					}
					
					else if (!cancelled) {
						// Reached only when the build produced nothing without any cancellation.
						writeStatus		(PlaylistStatus.ERROR_EXPANDING);
						broadcastError	(null, pi);
					}
				} else {
					// With no current playlist to expand, the error broadcast has no file name or
					// playlist id.
					writeStatus	(PlaylistStatus.ERROR_EXPANDING);
					broadcastError	(null, null);
				}
			} 
			
			else if ("com.mivoro.soundeffect.Audio103505.PlaylistManager.action.SAVE".equals(action)) {
				// When its inputs are valid, savePlaylist writes SAVING again before the write.
				writeStatus(PlaylistStatus.SAVING);
				Playlist 	tmpl 	= Audio103505_PlaylistManager.currentPlaylist;
				String 		fn		= i.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
				savePlaylist(tmpl, fn);
			}

			else if ("com.mivoro.soundeffect.Audio103505.PlaylistManager.action.CANCEL".equals(action)) {}
		}
	}
	
	@Override
	public int onStartCommand(Intent intnt, int flags, int startId) {
		
		if (intnt != null) {
			String action = intnt.getAction();
			// Handled here on the main thread so it takes effect while a job is still running; the
			// queued copy later does nothing in onHandleIntent.
			if ("com.mivoro.soundeffect.Audio103505.PlaylistManager.action.CANCEL".equals(action)) {
				
				cancelled = true;

				if (fileStore != null) {
					fileStore.state = TaskState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which also cancels anything still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intnt, flags, startId);
	}
}
