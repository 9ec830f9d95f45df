/*
 * Receives the results of Audio103509_PlaylistManager. LOADED and EXPANDED both move the manager's
 * current playlist into the activity, reapply the stored repeat and shuffle modes, sync the
 * service and redraw. LOADED also saves the list again and may restart the paused blink, while
 * EXPANDED and an ERROR_EXPANDING error stop the refresh spinner. NOT_LOADED falls back to
 * expanding from resources.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio103509 activity;

	public PlaylistManagerReceiver(Audio103509 activity)
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String actionName = intent.getAction();

		if ("com.mivoro.soundeffect.Audio103509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName))
		{
			// Worked out before activity.playlist is replaced, so it compares against the old
			// list: it is true when the service has no list or its list holds the old list's
			// items.
			boolean isCurrentPlaylist = ((activity.audioService != null) &&
				((activity.audioService.getPlaylist() == null) || 
				activity.audioService.getPlaylist().containsItemsOf(activity.playlist)));
				
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			
			Playlist playlist = Audio103509_PlaylistManager.getCurrentPlaylist();
			
			// A null list from the manager leaves the activity unchanged.
			if (playlist != null)
			{
				activity.playlist = playlist;

				// Reapply the saved repeat/shuffle modes to the new playlist
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				activity.syncServicePlaylist(activity.playlist);

				activity.updateListAdapter(activity.getListView());
				
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				activity.savePlaylist();
				
				if (isCurrentPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				} // if
			
				// The paused blink is restarted only when the service holds this list and is
				// paused.
				activity.updateSeekBar();
				
				if (activity.audioService != null)
				{
					if (activity.isPlayingPlaylist())
					{
						if (activity.audioService.getPlayerState() == PlayerState.Paused)
						{
							if (activity.progressIndicator != null)
							{
								activity.progressIndicator.startBlinking();
							} // if
						} // if
					} // if
				} // if
			} // if
		} // if
		else if ("com.mivoro.soundeffect.Audio103509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName))
		{
			activity.expandPlaylist();
		} // else if
		else if ("com.mivoro.soundeffect.Audio103509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName))
		{
			boolean isCurrentPlaylist = ((activity.audioService != null) &&
				((activity.audioService.getPlaylist() == null) || 
				activity.audioService.getPlaylist().containsItemsOf(activity.playlist)));

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist playlist = Audio103509_PlaylistManager.getCurrentPlaylist();
			
			if (playlist != null)
			{
				activity.playlist = playlist;
				
				// Reapply the saved repeat/shuffle modes to the new playlist
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				activity.syncServicePlaylist(activity.playlist);
	
				activity.updateListAdapter(activity.getListView());
				
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				if (isCurrentPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				} // if
			} // if
			
			// Runs even when the manager returned no list.
			activity.hideRefreshProgress();
		} // else if
		else if ("com.mivoro.soundeffect.Audio103509.PlaylistManager.broadcast.ERROR".equals(actionName))
		{
			String statusText = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
			
			if (statusText != null)
			{
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
				
				switch (playlistStatus)
				{
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;

					default:
						break;
				} // switch
			} // if
		} // else if
	}
}
