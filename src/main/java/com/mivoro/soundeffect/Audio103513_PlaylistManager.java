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
 * 
 * Service that loads, expands and saves a playlist (held as a single Playlist object) in a
 * background thread. The current status is kept in shared preferences so that clients can
 * read it, and results are reported through broadcast intents.
 * 
 * <br>
 * A running operation can be cancelled by starting the service with intent action
 * <code>ACTION_CANCEL</code>.
 * 
 */
public class Audio103513_PlaylistManager extends IntentService {

	/*
	 * Broadcast actions sent by this service.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
			"com.mivoro.soundeffect.Audio103513.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading ends without a playlist. EXTRA_STATUS carries the status that explains
	 * why, such as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mivoro.soundeffect.Audio103513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries EXTRA_PLAYLIST_ID of the expanded playlist, which is already the current playlist
	 * when this is sent.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
			"com.mivoro.soundeffect.Audio103513.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries EXTRA_FILENAME of the file just written.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = 
			"com.mivoro.soundeffect.Audio103513.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Always carries EXTRA_STATUS. EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when they
     * are non-null.
     */
    private static final String ACTION_BROADCAST_ERROR = 
    		"com.mivoro.soundeffect.Audio103513.PlaylistManager.broadcast.ERROR";
	
	/**
	 * ACTION_LOAD inputs.
	 */
	private static final String ACTION_LOAD = "com.mivoro.soundeffect.Audio103513.PlaylistManager.action.LOAD";	// filename String, max age Long
	/**
	 * Default maximum age in milliseconds of a stored playlist: one day (24 hours).
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 86400000; // in milliseconds
	/**
	 * ACTION_EXPAND inputs.
	 */
	private static final String ACTION_EXPAND = "com.mivoro.soundeffect.Audio103513.PlaylistManager.action.EXPAND";
	
	/**
	 * ACTION_SAVE inputs.
	 */
	private static final String ACTION_SAVE = "com.mivoro.soundeffect.Audio103513.PlaylistManager.action.SAVE";	// filename String
	/*
	 * Cancels the running operation.
	 */
	private static final String ACTION_CANCEL = "com.mivoro.soundeffect.Audio103513.PlaylistManager.action.CANCEL";
	
	/*
	 * Intent extras.
	 */
	// OUTPUT: String. Name of the current status
	private static final String EXTRA_STATUS = "com.mivoro.soundeffect.PlaylistManager.extra.STATUS";
	// OUTPUT: String. The playlist id
	private static final String EXTRA_PLAYLIST_ID = "com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID";
	// INPUT: String. File name of the stored playlist
	private static final String EXTRA_FILENAME = "com.mivoro.soundeffect.PlaylistManager.extra.FILENAME"; // String
	// INPUT: Long. Maximum age in milli seconds of the stored playlist. If exceeded the playlist is stale.
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS"; // Long
	// INPUT: Boolean. Save after expanding
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // Boolean
    // INPUT: integer. Resource id of the file names
    private static final String EXTRA_FILES_RES_ID = "com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID"; // integer
    // INPUT: integer. Resource id of the display titles
    private static final String EXTRA_TITLES_RES_ID = "com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID"; // integer
    // INPUT: integer. Resource id of the short descriptions of music
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // integer
    // INPUT: integer. Resource id of the track types
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // integer

    // Shared preferences holding the status
    private static final String STATUS_PREFERENCES = "com.mivoro.soundeffect.Audio103513.PlaylistManager";
    /**
     * Holds PlaylistStatus.name(), and readStatus turns it back with valueOf. Renaming an enum
     * constant therefore breaks any status already stored under this key.
     */
    private static final String STATUS_KEY = "STATUS";

    /*
	 ******************************
	 *
	 * Instance members
	 *
	 ******************************
	 */
	private static Playlist currentPlaylist; // the current playlist, held in memory; it need not be persisted.
	/**
	 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
	 * thread. Volatile makes writes from one visible to the other.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistCache playlistStore;
	private volatile PlaylistBuilder expander;
	/**
	 * Only ever set to true here and never cleared. Once set, later LOAD or EXPAND intents handled
	 * by this instance report as cancelled.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Required empty public constructor
	 */
	public Audio103513_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio103513_PlaylistManager");
	}

	/**
	 * Get the current playlist. This playlist is set after a successful playlist 
	 * expansion or loading of a playlist.
	 * @return Currently available playlist. May be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads the playlist stored under the given file name.
	 *
	 * @param filename String. File name of the stored playlist.
	 * 
	 * @param maxAgeMillisecs Long. Maximum age of the stored playlist. May be zero or negative in which case
	 * the age is not checked.
	 * 
	 * @return Playlist. May be null, when the playlist was not found, is too old, or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Each load gets a new store, kept in the field so that onStartCommand and onDestroy can
		// mark it cancelled while open runs.
		playlistStore = new PlaylistCache();
		if (playlistStore != null) {
			try {
	         	// Taken before open, so time spent opening does not count towards the age.
	         	long now = System.currentTimeMillis();
	         	playlistStore.readFile(this, filename);
	         	// If open leaves the store cancelled or failed, nothing is read and no status is
	         	// set. Null is returned and the status stays as the caller left it, LOADING.
	         	if (!playlistStore.isCancelled() && !playlistStore.isFailed()) { // no errors
	         		// compare the last update timestamp with maxAge.
		        	long age = now - playlistStore.timestamp;
		        	// With a maxAge of 86400000, a file updated 90000000 ms ago is STALE. A
		        	// timestamp in the future gives a negative age and is also STALE. A maxAge of
		        	// 0 or less skips the check.
		        	if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) { // if age exceeds we discard it
		        		setStatus(PlaylistStatus.STALE);
		        	} else { // age is within maxAge, or the age check is disabled
		        		// ok, load the playlist
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		        	}
	         	} else if (playlistStore.isFailed()) {
	         		setStatus(PlaylistStatus.ERROR_LOADING);
	         	}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// or the code does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/*
	 * Reads the status from the status shared preferences, so that clients can query it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences = context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
		if ((statusPreferences != null) && (statusPreferences.contains(STATUS_KEY))) {
			// Get the string to identify the status by
			String statusName = statusPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param thePlaylist
	 */
	static void setCurrentPlaylist(Playlist thePlaylist) {
		currentPlaylist = thePlaylist;
	}
	
	/**
	 * Save the playlist to the persistent store.
	 * @param filename String. File name to store the playlist under.
	 * 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends in ERROR_SAVING without creating a
		// store.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		} else {
		    // While the status is SAVING, onDestroy does not mark the store cancelled.
		    setStatus(PlaylistStatus.SAVING);
		    // Replaces the field, so a cancel from onStartCommand now targets this write.
		    playlistStore = new PlaylistCache(playlist);
		    if (playlistStore != null) {
		        try {
		            playlistStore.writeFile(this, filename);
		            setStatus(PlaylistStatus.SAVED);
		            Intent localPlaylistSavedIntent = new Intent();
		            localPlaylistSavedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                   	localPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                   	localPlaylistSavedIntent.putExtra(Audio103513_PlaylistManager.EXTRA_FILENAME, filename);
                   	sendBroadcast(localPlaylistSavedIntent);
		        } catch (IOException ioe) {
		            ioe.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
		        }
		    }
		}
	}
	
	/*
	 * Set the status, in memory and in the status shared preferences.
	 */
	private void setStatus(PlaylistStatus myStatus) {
		// broadcastError and onDestroy read this in-memory copy, not the preferences.
		status = myStatus; // keep it in memory also
	    // Save status in shared preferences
        SharedPreferences statusPreferences = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
	    if (statusPreferences != null) {
   		    // write it
       		SharedPreferences.Editor statusPreferencesEditor = statusPreferences.edit();
       		if (statusPreferencesEditor != null) {
       		    statusPreferencesEditor.putString(STATUS_KEY, myStatus.name());
       		    // commit writes synchronously, so the status is stored before any broadcast that
       		    // follows. Receivers calling readStatus then see it.
       		    statusPreferencesEditor.commit();
       		}
	    }
	}
	
	private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
   		intent.addCategory(Intent.CATEGORY_DEFAULT);
   		// Reads the field, so callers must call setStatus before broadcastError.
   		intent.putExtra(Audio103513_PlaylistManager.EXTRA_STATUS, status.name());
   		if (filename != null) {
   		    intent.putExtra(Audio103513_PlaylistManager.EXTRA_FILENAME, filename);
		}
   		if (playlistId != null) {
   		    intent.putExtra(Audio103513_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
   		}
   		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
	    return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

	static boolean isSaving(ContextWrapper context) {
	    PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, since an expansion can be followed by a save.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


	/*
	 * Called when this service is first created (before either onStart() or onStartCommand()).
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override public void onCreate() {
		super.onCreate();
	}
	
	@Override public void onDestroy() {
		// Cancel any pending or running load and expansion, but not a save
	    if (status != PlaylistStatus.SAVING) {
		    // Skipped while SAVING. The expander below is cancelled in every status.
		    if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
			    playlistStore.state = TaskState.CANCELLED;
		    }
	    }
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
		    expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Executes the requested action.
	 * 
	 * Handles an intent in a background thread. Stops the service automatically when done, causing {@link #onDestroy() onDestroy()} to be called.
	 * @param intent Intent. Sent by the client. May be null.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	    	final String requestedAction = intent.getAction();
		    // load a playlist
	    	if (ACTION_LOAD.equals(requestedAction)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// The default is 24 * 60 * 60 * 1000 = 86400000 ms. A caller passing 0 or less
	    		// disables the age check.
	    		final long maxAgeMillisecs = intent.getLongExtra(Audio103513_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) Audio103513_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
	    		if ((filename == null) || ("".equals(filename))) {
	    		    // BROADCAST error.
	    		    setStatus(PlaylistStatus.ERROR_LOADING);
	    		    broadcastError(filename, null);
	    		} else {
	    			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			        // Set by onStartCommand on the main thread, possibly while loadPlaylist was
			        // running.
			        if (cancelRequested) {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename, null);
			        } else if (((playlistStore != null) && playlistStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
			        	// Covers a store marked cancelled by onStartCommand or onDestroy. An
			        	// expander left cancelled in this instance also counts.
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename, null);
			        } else {
			        	// BROADCAST that we have loaded, or not as the case maybe.
			        	if (loadedPlaylist != null) {
				    		if (loadedPlaylist != null) {
                       			Intent localPlaylistLoadedIntent = new Intent();
		                        localPlaylistLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		                   		localPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			
				    		    // Set the current playlist
					    		setCurrentPlaylist(loadedPlaylist);
	
		                   		localPlaylistLoadedIntent.putExtra(Audio103513_PlaylistManager.EXTRA_FILENAME, filename); // For easy identification
		                   		// Sent after setCurrentPlaylist, so receivers calling
		                   		// getCurrentPlaylist get the loaded playlist.
		                   		sendBroadcast(localPlaylistLoadedIntent);
				    		}
			        		
			        	} else { // Playlist is null
			        		// broadcast that it wasn't loaded
	                   		Intent localPlaylistNotLoadedIntent = new Intent();
	                        localPlaylistNotLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	                   		localPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                   		// This is the status loadPlaylist left: STALE, NOT_FOUND or
	                   		// ERROR_LOADING.
	                   		localPlaylistNotLoadedIntent.putExtra(Audio103513_PlaylistManager.EXTRA_STATUS, status.name());
	                   		localPlaylistNotLoadedIntent.putExtra(Audio103513_PlaylistManager.EXTRA_FILENAME, filename); // For easy identification
	                   		sendBroadcast(localPlaylistNotLoadedIntent);
			        	}
			        }
	    		}
		    } else if (ACTION_EXPAND.equals(requestedAction)) { // Expand the playlist register
		        setStatus(PlaylistStatus.EXPANDING);
		        // The static playlist is read once here. Later changes to it do not affect this
		        // expansion.
		        final Playlist currentPlaylist = getCurrentPlaylist();
		        final String currentPlaylistId;
		        boolean saveOnComplete; // when expanding with resources, optionally save upon completion
		        int filesResId;
		        int titlesResId;
		        int descriptionsResId;
		        int typesResId;
		        String filename = "";
		        if (currentPlaylist == null) {
		            setStatus(PlaylistStatus.ERROR_EXPANDING); // there is no playlist to expand
		            broadcastError(null, null);
		        } else {
		            currentPlaylistId = currentPlaylist.getFolder();
		            // A missing extra gives 0. Id 0 names no resource, so getStringArray below
		            // throws Resources.NotFoundException.
		            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null and passes this test. savePlaylist then reports
                    // ERROR_SAVING.
                    saveOnComplete = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    Playlist expandedPlaylist;
                    final boolean cancelledBeforeStart = cancelRequested;
		            if (cancelledBeforeStart) { // even before we start, we follow up a cancelled request
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getFolder());
                        expandedPlaylist = null;
                    } else {
		                if (currentPlaylist == null) {
			                expandedPlaylist = null;
        				} else {
        				    Resources resources = getResources();
        				    if (resources == null) {
        				        expandedPlaylist = null;
        				    } else {
        				    	// We have a non-null current playlist and proceed to expand it.
                                expander = new PlaylistBuilder(currentPlaylist.getFolder(), currentPlaylist.getTitle()); // id and name
                                if (expander == null) {
                                    expandedPlaylist = null;
                                } else {
				                   	// The four arrays go to withTracks in this order: files,
				                   	// titles, descriptions, types.
				                   	String[] arrayFiles       = resources.getStringArray(filesResId);
								    String[] arrayTitles      = resources.getStringArray(titlesResId);
			                   		String[] arrayDescription = resources.getStringArray(descriptionsResId);
				                   	String[] arrayType        = resources.getStringArray(typesResId);
                                	// Assemble the final playlist
                                	expandedPlaylist = expander.setDescription(currentPlaylist.getDescription())
                                       	.setGuidingTrack(currentPlaylist.getGuidingTrack())
                                       	.setUrl(currentPlaylist.getUrl())
                                       	.setTrackType(currentPlaylist.getTrackType())
                                       	.addTracks(arrayFiles, arrayTitles, arrayDescription, arrayType)
                                       	.build();
                                }
							}
        				}
                    }
		            // Cancellation is checked before the result. A cancelled expander reports
		            // CANCELLED_EXPANDING even when build returned a playlist.
		            if (cancelledBeforeStart) {
		                // CANCELLED_EXPANDING has already been stored and broadcast above.
		            } else if ((expander != null) && (expander.isCancelled())) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, currentPlaylistId);
		            } else {
		                if (expandedPlaylist == null) { // Playlist is null
				            setStatus(PlaylistStatus.ERROR_EXPANDING); // an error
				            broadcastError(null, currentPlaylistId);
			            } else {
			                setStatus(PlaylistStatus.EXPANDED);
			                if (expandedPlaylist != null) {
			                    Intent localPlaylistExpandedIntent = new Intent();
	                            localPlaylistExpandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	                            localPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                   				
		                        // The expanded playlist becomes the current playlist.
			                    setCurrentPlaylist(expandedPlaylist);
	
	        		    		localPlaylistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getFolder());
	        				    // Sent after setCurrentPlaylist, so receivers calling
	        				    // getCurrentPlaylist get the expanded playlist.
	        				    sendBroadcast(localPlaylistExpandedIntent);
	        		    	}
		                    
				            // Runs after the EXPANDED broadcast, and the status moves on to
				            // SAVING, then SAVED or ERROR_SAVING.
				            if (saveOnComplete) { // save the expanded playlist to the persistent store
				                savePlaylist(expandedPlaylist, filename);
				            }
			            }
		            }
		        }
		    } else if (ACTION_SAVE.equals(requestedAction)) {
	    		// Set before savePlaylist so that onDestroy skips cancelling the store during the
	    		// write.
	    		setStatus(PlaylistStatus.SAVING);
	    		// Playlist saving
				final String filenameWithExtension = intent.getStringExtra(Audio103513_PlaylistManager.EXTRA_FILENAME);
	    		// Saves the static current playlist. If none has been loaded or expanded, the
	    		// result is ERROR_SAVING.
	    		savePlaylist(currentPlaylist, filenameWithExtension);
		    } else if (ACTION_CANCEL.equals(requestedAction)) {
		        // Cancelling is handled in onStartCommand().
		    }
		}
	}
	
	/**
	 * Called when a component starts the service with startService(). A cancel request
	 * sets the cancel flag, cancels the running store and expander tasks and stops the service.

	 * @param intent
	 * @param flags
	 * @param startId
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread before the intent is queued, so the flags change while the
		// worker may still be handling an earlier intent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelRequested = true;
			if (playlistStore != null) {
				// The store is cancelled by setting its state directly, the expander through
				// cancel().
				playlistStore.state = TaskState.CANCELLED;
			}
			if (expander != null) { // we still have one
				expander.cancel();
			}
	        // Stop the service
	        stopSelf();
		}
		// super queues the intent for onHandleIntent. The cancel intent also arrives there and is
		// ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
