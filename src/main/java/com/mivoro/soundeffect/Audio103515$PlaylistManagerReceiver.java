/*
 * Applies the playlist manager service's results to the list activity. A loaded or expanded
 * playlist replaces the activity's playlist and keeps the user's repeat and shuffle modes. It is
 * then handed to the playback service, and the list and indicators are refreshed. A playlist that
 * could not be loaded triggers an expansion, whose own broadcast arrives here later, and an
 * expansion error stops the refresh spinner.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103515$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio103515 activity;

	public Audio103515$PlaylistManagerReceiver(Audio103515 activity)
	{
		super();
		
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.mivoro.soundeffect.Audio103515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before the activity's playlist is replaced, so it tells whether the service
			// was playing the old playlist, or had none, and should follow the new one.
			boolean playlistMatches = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
			
			// Modes are read from preferences before the swap and reapplied to the new playlist,
			// so it follows the user's saved choice.
			RepeatMode repeatMode = activity.getRepeatMode();
			
			PlaylistMode playlistMode = activity.getPlaylistMode();
		
			Playlist newPlaylist = Audio103515_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
						
				activity.playlist.setRepeatMode(repeatMode);
				
				activity.playlist.setPlaylistMode(playlistMode);
				
				// Lets the service keep its current track at the matching index in the new
				// playlist.
				activity.restoreServicePlaylist(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());
				
				activity.updateIndicators();
				
				// Only the loaded branch saves here; expandPlaylist asks the manager to save after
				// expanding instead.
				activity.savePlaylist();
	
				if (playlistMatches)
				{
					activity.audioService.setPlaylist(activity.playlist);
					
					activity.audioService.applyPlaylist();
				}
				
				activity.updateSeekBar();
				
				// A paused track resumes blinking its time label after the refresh.
				if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused)
				{
					activity.startTimeBlinking();
				}
			}
		}
		
		else if ("com.mivoro.soundeffect.Audio103515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// Falls back to building the playlist by expansion; completion arrives later as an
			// expanded broadcast.
			activity.expandPlaylist();
		}
		
		else if ("com.mivoro.soundeffect.Audio103515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean playlistMatches = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
			
			RepeatMode repeatMode = activity.getRepeatMode();
			
			PlaylistMode playlistMode = activity.getPlaylistMode();
		
			Playlist newPlaylist = Audio103515_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
						
				activity.playlist.setRepeatMode(repeatMode);
				
				activity.playlist.setPlaylistMode(playlistMode);
				
				activity.restoreServicePlaylist(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());
				
				activity.updateIndicators();
	
				if (playlistMatches)
				{
					activity.audioService.setPlaylist(activity.playlist);
					
					activity.audioService.applyPlaylist();
				}
			}

			// Runs even when no playlist came back, so the spinner started by expandPlaylist
			// stops.
			activity.hideRefreshProgress();
		}
		
		else if (!"com.mivoro.soundeffect.Audio103515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Saved broadcasts are ignored. Of the error statuses, only an expansion failure is
			// handled, by stopping the spinner.
			if ("com.mivoro.soundeffect.Audio103515.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusMessage = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
	
				if (statusMessage != null)
				{
					// A status name that is not a PlaylistStatus constant makes valueOf throw.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMessage);
	
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();

							break;
							
						default:
							break;
					}
				}
			}
		}
	}
}
