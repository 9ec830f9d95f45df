/*
 * Applies the playlist manager's results to the owning Audio103517. A loaded or expanded list is
 * read from the manager's static current-playlist slot, given the activity's persisted shuffle and
 * repeat modes, synced with the player service and shown. A failed load falls back to expanding
 * from resources. Loaded lists are saved back, and the refresh spinner stops after an expansion or
 * an expansion error. Other registered actions, such as the saved notice, fall through with no
 * effect.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103517$PlaylistManagerReceiver extends BroadcastReceiver 
{
    final Audio103517 activity;
    
    public Audio103517$PlaylistManagerReceiver(Audio103517 activity)
    {
    	this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        String action = intent.getAction();
        if ("com.mivoro.soundeffect.Audio103517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
        {
            // Computed before activity.playlist is replaced, so it compares the service's list
            // with the list that was showing: the service takes the new list only if it had none
            // or held the old list's items.
            boolean restartPlayback = (activity.audioService != null) 
            	&& ((activity.audioService.getPlaylist() == null)
                    || activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
            // Preference modes win over whatever modes the loaded list carries.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            
            Playlist loadedList = Audio103517_PlaylistManager.getCurrentPlaylist();
            if (loadedList != null)
            {
                activity.playlist = loadedList;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // syncPlaylist can move the new list's current track and play state to match the
                // service before the adapter is rebuilt.
                Audio103517.syncPlaylist(activity, activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Writes the list back through the manager with the modes just applied.
                activity.savePlaylist();
                    
                if (restartPlayback)
                {
	                activity.audioService.setPlaylist(activity.playlist);
	                activity.audioService.applyPlaylist();
                }
	
                activity.updateSeekBar();
                // Resumes the blinking time when this list is the one paused in the service.
                if ((activity.audioService != null) && activity.isPlayingPlaylist() 
                && (activity.audioService.getPlayerState() == PlayerState.Paused))
        	    {
	    	    	activity.startTimeBlinking();
        	    }
	        }
        }
        else if ("com.mivoro.soundeffect.Audio103517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
        	// No saved list could be used, so the tracks are expanded from the resource arrays
        	// instead.
        	activity.expandPlaylist();
        }
        else if ("com.mivoro.soundeffect.Audio103517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
        {
            boolean restartPlayback = (activity.audioService != null) 
            	&& ((activity.audioService.getPlaylist() == null)
                    || activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();

            Playlist loadedList = Audio103517_PlaylistManager.getCurrentPlaylist();
            if (loadedList != null)
            {
                activity.playlist = loadedList;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                Audio103517.syncPlaylist(activity, activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (restartPlayback)
                {
		            activity.audioService.setPlaylist(activity.playlist);
		            activity.audioService.applyPlaylist();
                }
	        }
	        // Runs even if no list came back, so the spinner stops after every expansion
	        // broadcast. No save happens here; the expand request already asks the manager to save
	        // after expanding.
	        activity.hideRefreshProgress();
        }
        else if ("com.mivoro.soundeffect.Audio103517.PlaylistManager.broadcast.ERROR".equals(action)) 
        {
            String playlistStatusName = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
            if (playlistStatusName != null)
            {
            	// An unknown status name makes valueOf throw; of all statuses only an expansion
            	// error stops the spinner.
            	PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
            	switch (status)
            	{
            	default:
            		break;
            	case ERROR_EXPANDING:
	                activity.hideRefreshProgress();
            		break;
            	}
            }
        }
    }    
}
