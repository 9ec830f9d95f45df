/*
 * Handles playlist LOAD, EXPAND and SAVE requests sequentially on an IntentService worker thread,
 * while CANCEL intents are handled immediately on the main thread in onStartCommand. LOAD reads a
 * PlaylistCache file and rejects it past a maximum age. EXPAND rebuilds the static current
 * playlist with PlaylistBuilder from four string-array resources and can save the result
 * afterwards. Each step's PlaylistStatus is kept in a field and in private SharedPreferences for
 * the static status helpers. Outcomes are announced as broadcasts: one success action per
 * operation, PLAYLIST_NOT_LOADED, or ERROR with the status name.
 */
package com.mivoro.soundeffect;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio103511_PlaylistManager extends IntentService {
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread ahead of the queue, so a CANCEL reaches work the worker is still
	 * doing rather than waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivoro.soundeffect.Audio103511.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing in this class resets the flag, so it holds for the remaining life of
				// this instance.
				cancelled = true;
				
				if (this.cache != null)
					cache.state = TaskState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A pending or running cache task is marked cancelled unless the status is SAVING, letting a
	 * write finish. A pending or running builder is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		//don't interrupt a save in progress
		if ((this.status != PlaylistStatus.SAVING) && (this.cache != null) && (cache.isPending() || cache.isRunning()))
			cache.state = TaskState.CANCELLED;
			
		if ((this.expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * The worker processes queued intents one at a time, so no two operations of this service run
	 * together.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivoro.soundeffect.Audio103511.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
				// Milliseconds, one day by default. A value of zero or less disables the age check
				// in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.mivoro.soundeffect.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((fileName == null) || ("".equals(fileName)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(fileName, maxAge);
				
					// Any cancellation signal overrides the result, so even a successfully read
					// playlist is discarded as CANCELLED_LOADING.
					if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.mivoro.soundeffect.Audio103511.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
							Audio103511_PlaylistManager.setCurrentPlaylist(playlist);
						
							playlistLoadedIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(playlistLoadedIntent);
						}
					}
					else
					{
						// Only reached with a null result and no cancellation. STATUS then holds
						// the status loadPlaylist set last, for example STALE or NOT_FOUND.
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction("com.mivoro.soundeffect.Audio103511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", fileName);
						this.sendBroadcast(playlistNotLoadedIntent);					
					}
				}
			}
			else if ("com.mivoro.soundeffect.Audio103511.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
								
				final Playlist playlist = Audio103511_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				
				if (playlist != null)
				{
					final String playlistId = playlist.getFolder();
					
					// Each id defaults to 0, which is not a resource, so all four must be supplied
					// for getStringArray to work.
					final int filesResId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivoro.soundeffect.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String newPlaylistFilename = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
					// Only the empty string disables saving. A null name passes, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(newPlaylistFilename))) && (intent.getBooleanExtra("com.mivoro.soundeffect.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
					// Reports the cancel here without returning. Because the branch below is
					// skipped, no builder is made, and the check after it keeps the cancel from
					// being reported twice.
					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getFolder());
					}				
					else if (playlist != null)  
					{
						final Resources resources = getResources();
						if (resources != null)
						{					
							// Assigned before building so onStartCommand and onDestroy can cancel
							// it mid-build. The new playlist keeps folder and title, takes over
							// description, tracks, category and creation time, then gets the
							// resource tracks appended.
							expander = new PlaylistBuilder(playlist.getFolder(), playlist.getTitle());
							if (expander != null)
							{
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								
								expandedPlaylist = expander
									.setDescription(playlist.getDescription())
									.setTracks(playlist.getTracks())
									.setCategory(playlist.getCategory())
									.setCreationTime(playlist.getCreationTime())
									.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
									.build();
							}
						}
					}
				
					// EXPANDING was set at the top of this branch and only this thread changes the
					// status, so CANCELLED_EXPANDING here can only come from the early cancel
					// branch.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// already reported when the cancel was seen before building
					}
					else if ((expander != null) && (expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						{
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.mivoro.soundeffect.Audio103511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audio103511_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							
							playlistExpandedIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getFolder());
							this.sendBroadcast(playlistExpandedIntent);
						}
						
						// Runs after the current playlist is replaced and PLAYLIST_EXPANDED is
						// sent, so that broadcast precedes PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, newPlaylistFilename);
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}					
				}
				else //playlist == null
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivoro.soundeffect.Audio103511.PlaylistManager.action.SAVE".equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio103511_PlaylistManager.getCurrentPlaylist();
				final String fileName = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, fileName);
			}
			else if ("com.mivoro.soundeffect.Audio103511.PlaylistManager.action.CANCEL".equals(action))
			{
				//cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Gives back the playlist only after a successful, fresh read; otherwise it returns null and
	 * leaves the cause in the status. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old
	 * give an age above the limit, so the status is STALE. A timestamp in the future makes the age
	 * negative and is treated as stale too.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist result = null;
		
		cache = new PlaylistCache();
		if (cache != null)
		{
			try {
				// Captured before reading so the read's duration doesn't count toward the age.
				final long now = System.currentTimeMillis();
				cache.readFile(this, fileName);
			
				if (!cache.isCancelled() && !cache.isFailed())
				{
					long age = now - cache.timestamp;

					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = cache.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (cache.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e){
				// This exception type is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace(); 
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			// The EXPAND path reaches here with status EXPANDED. Switching to SAVING stops
			// onDestroy from cancelling the cache while it writes.
			this.setStatus(PlaylistStatus.SAVING);
			this.cache = new PlaylistCache(playlist);
			
			if (cache != null)
			{
				try
				{
					cache.writeFile(this, fileName);
					
					this.setStatus(PlaylistStatus.SAVED);
				
					final Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.mivoro.soundeffect.Audio103511.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", fileName);
					this.sendBroadcast(playlistSavedIntent);	
					
					return;
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		//save not successful
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Only the worker thread calls this in the code shown. commit() stores the value
	 * synchronously, before the next step.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		this.status = playlistStatus;

		SharedPreferences preferences = this.getSharedPreferences("com.mivoro.soundeffect.Audio103511.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", playlistStatus.name());				
				editor.commit();
			}
		}	
	}
	
	/**
	 * STATUS comes from the field, so the status must be set before calling. FILENAME and
	 * PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();		
		intent.setAction("com.mivoro.soundeffect.Audio103511.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			intent.putExtra("com.mivoro.soundeffect.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			
		this.sendBroadcast(intent);
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet. Stored names come from name() in setStatus,
	 * so valueOf turns them back into constants.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivoro.soundeffect.Audio103511.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS")))
		{
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * The field is static, so every instance in the process shares it, and it stays after an
	 * instance is destroyed.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public Audio103511_PlaylistManager() 
	{
		super("Audio103511_PlaylistManager"); //$NON-NLS-1$
	}
		
	private static Playlist currentPlaylist;
	
	/**
	 * The main thread writes it and the worker reads it, hence volatile, like the fields that
	 * follow.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
		
	private volatile PlaylistCache cache;
	
	private volatile PlaylistBuilder expander; 
}
