/*
 * Applies the playlist manager's results to Audio103510. LOADED and EXPANDED both adopt the
 * manager's current playlist and reapply the stored shuffle and repeat modes. They then hand the
 * list to the audio service and redraw the list and indicators. LOADED also saves the list and
 * refreshes the seek bar and blink, while EXPANDED hides the refresh spinner. NOT_LOADED falls
 * back to expansion, and an ERROR whose status is ERROR_EXPANDING clears the spinner.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles playlist manager results. The loaded or expanded list comes from the static
 * Audio103510_PlaylistManager.getCurrentPlaylist(), not from the intent.
 */
public class Audio103510$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio103510 activity;

	public Audio103510$PlaylistManagerReceiver(Audio103510 activity) {
		this.activity = activity;
	}

	@Override
    public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if ("com.mivoro.soundeffect.Audio103510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

			// Computed before the field is replaced. It is true when the service has no playlist,
			// or when its playlist contains the old activity playlist's items.
			boolean notChanging = activity.audioService != null && 
								(activity.audioService.getPlaylist() == null || 
					    		activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
			
			// Modes read from preferences overwrite whatever the loaded list carried.
			RepeatMode mode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getPlaylistMode();
		
    		Playlist newList = Audio103510_PlaylistManager.getCurrentPlaylist();
			
    		if (newList != null)
    		{
    			activity.playlist = newList;
    		
    			activity.playlist.setRepeatMode(mode);
    			activity.playlist.setPlaylistMode(shuffleMode);

    			// activity.playlist is already newList at this point, so the equality check inside
    			// syncServicePlaylist compares the service's list with the new list, not the old
    			// one. That method keeps the service's current track selected in newList and
    			// copies the service's player state onto it.
    			activity.syncServicePlaylist(activity.playlist);
    			
	            activity.updateList(activity.getListView());

	            activity.updateIndicators();

    			// The list just received is written back to the same json file that loadPlaylist
    			// reads.
    			activity.savePlaylist();
    			
    			// When the service had no list, or held the old list's items, it is pointed at the
    			// new list and applies it. This happens even where syncServicePlaylist returned
    			// early.
    			if (notChanging)
    			{
    				activity.audioService.setPlaylist(activity.playlist);
    				activity.audioService.applyPlaylist();
    			}

	    		// The bar is refreshed after the handover, so isPlayingPlaylist now tests the new
	    		// list.
	    		activity.updateSeekBar();
	    		
        		// A paused session of this playlist gets its blinking label back, because a new
        		// list object was just installed.
        		if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused)
	    		{
        			activity.startTimeBlinking(); 
	    		}	    		
    		}
		}
		else if ("com.mivoro.soundeffect.Audio103510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			
			// When nothing was loaded, the playlist is rebuilt from resources.
			activity.expandPlaylist();
		}		
		else if ("com.mivoro.soundeffect.Audio103510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			
			// Same check as in the LOADED branch, also taken before the field is replaced.
			boolean notChanging = activity.audioService != null && 
					    		  (activity.audioService.getPlaylist() == null || 
					    		  activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
			
			RepeatMode mode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getPlaylistMode();
			
    		Playlist newList = Audio103510_PlaylistManager.getCurrentPlaylist();

			if (newList != null)
    		{
    			activity.playlist = newList;
    		
    			activity.playlist.setRepeatMode(mode);
    			activity.playlist.setPlaylistMode(shuffleMode);

    			activity.syncServicePlaylist(activity.playlist);
    			
	            activity.updateList(activity.getListView());

	            activity.updateIndicators();
    			
    			// Unlike LOADED, this branch does not call savePlaylist: the expand request
    			// already asked the manager to save after expanding.
    			if (notChanging)
    			{
    				activity.audioService.setPlaylist(activity.playlist);
    				activity.audioService.applyPlaylist();
    			}
    		}
			
			// The spinner is hidden even when getPlaylist returned null.
			activity.hideRefreshProgress();
		}
		else if ("com.mivoro.soundeffect.Audio103510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
		}
		else if ("com.mivoro.soundeffect.Audio103510.PlaylistManager.broadcast.ERROR".equals(action)) {
			
	    	// The status key uses the PlaylistManager prefix, not the Audio103510 prefix that the
	    	// actions use.
	    	String statusName = intent.getStringExtra(
	    			"com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
	    	
	    	if (statusName != null)
	    	{
		    	// valueOf throws for a status name that is not a PlaylistStatus.
		    	PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	    		
		    	switch (status)
		    	{
		    		// Only an expansion error clears the spinner. Other statuses leave it up, and
		    		// a broadcast without a status is ignored.
		    		case ERROR_EXPANDING:
		    		{
		    			activity.hideRefreshProgress();
		    			
		    			break;
		    		}

		    		default:
		    		{
		    			break;
		    		}
		    	}
	    	}
		}
    }
}
