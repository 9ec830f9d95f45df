/*
 * Applies the results of the playlist manager service to the activity. A loaded or expanded
 * playlist is read from the manager's static current playlist, given the repeat and shuffle modes
 * stored in preferences, synced with the audio service, shown in the list and reflected in the
 * indicators. PLAYLIST_NOT_LOADED starts an expansion from resources, whose PLAYLIST_EXPANDED
 * reply, or an ERROR with ERROR_EXPANDING, hides the refresh spinner. Only the LOADED path saves
 * the playlist again, since expandPlaylist asks the manager to save after expanding.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103516$PlaylistManagerReceiver extends BroadcastReceiver
{	
	/**
	 * Activity whose playlist, views and service calls this receiver drives.
	 */
	final Audio103516 activity;
	
	public Audio103516$PlaylistManagerReceiver(Audio103516 activity)
	{
		super();
		
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		
		boolean playingPlaylist;
		
		if	(
				"com.mivoro.soundeffect.Audio103516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
			)
		{
			// There is an audio service, and it has no playlist or a matching one
			playingPlaylist = (activity.audioService != null) &&
					((activity.audioService.getPlaylist() == null) ||
							activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
			
			// Modes come from preferences, so the new playlist takes the user's current choices,
			// whatever the loaded data held.
			RepeatMode repeatMode =
				activity.getRepeatMode();
			
			PlaylistMode shuffleMode =
				activity.getShuffleMode();
			
			// The playlist is handed over through the manager's static field, not the intent; a
			// null result leaves the activity's old playlist in place.
			Playlist newPlaylist =
				Audio103516_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null)
			{
				// playingPlaylist above was computed against the old playlist, before this
				// replacement, and is also true when the service has no playlist yet.
				activity.playlist = newPlaylist;
				
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				
				// Lets the service's current track index carry over into the new list before the
				// list is redrawn.
				activity.syncServicePlaylist(activity.playlist);
				
				activity.refreshList(activity.getListView());
				
				activity.updateShuffleIndicator(
						activity.getShuffleMode());
				
				activity.updateRepeatIndicator(
						activity.getRepeatMode());
				
				// savePlaylist sets the manager's current playlist to this one and starts a SAVE,
				// so the file is rewritten with the modes applied above.
				activity.savePlaylist();
				
				// Hands the new list to the service again even when syncServicePlaylist returned
				// early because the service's list lacked the new list's items.
				if (playingPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				}
				
				activity.updateSeekBar();
				
				// A paused service otherwise blinks only after a new Paused broadcast, so the
				// blink is restarted after the reload.
				if (activity.audioService != null)
				{
					if (activity.isPlayingPlaylist() &&
							(activity.audioService.getPlayerState() == PlayerState.Paused))
					{
						if (activity.progressIndicator != null)
						{
							activity.progressIndicator.startBlinking();
						}
					}
				}
			}
		}
		else if
		(
			"com.mivoro.soundeffect.Audio103516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)
		)
		{
			// No saved playlist could be loaded, so it is rebuilt from the resource arrays; the
			// manager replies with PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		}
		else if
		(
			"com.mivoro.soundeffect.Audio103516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)
		)
		{
			// There is an audio service, and it has no playlist or a matching one
			playingPlaylist = (activity.audioService != null) &&
					((activity.audioService.getPlaylist() == null) ||
							activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
			
			RepeatMode repeatMode =
				activity.getRepeatMode();
			
			PlaylistMode playlistMode =
				activity.getShuffleMode();
			
			Playlist expandedPlaylist =
				Audio103516_PlaylistManager.getCurrentPlaylist();
			
			// Same steps as the LOADED branch except saving, which the expansion request already
			// asked the manager to do.
			if (expandedPlaylist != null)
			{
				activity.playlist = expandedPlaylist;
				
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				activity.syncServicePlaylist(activity.playlist);
				
				activity.refreshList(activity.getListView());
				
				activity.updateShuffleIndicator(
						activity.getShuffleMode());
				
				activity.updateRepeatIndicator(
						activity.getRepeatMode());
				
				if (playingPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				}
			}
			
			// Runs even when no playlist came back, so a finished expansion never leaves the
			// spinner running.
			activity.hideRefreshProgress();
		}
		else if ("com.mivoro.soundeffect.Audio103516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.mivoro.soundeffect.Audio103516.PlaylistManager.broadcast.ERROR".equals(action))
		{
			// Without a status extra the error is ignored.
			String status = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
			if (status != null)
			{
				// The status must be a PlaylistStatus constant name, or valueOf throws; only
				// ERROR_EXPANDING acts, by hiding the spinner that expandPlaylist showed.
				PlaylistStatus statusCode =
					PlaylistStatus.valueOf(status);
				switch (statusCode)
				{
					case ERROR_EXPANDING:
					{
						activity.hideRefreshProgress();
					}
					break;
					
					default:
					{
						
					}
						break;
				}
			}
		}
	}
}
