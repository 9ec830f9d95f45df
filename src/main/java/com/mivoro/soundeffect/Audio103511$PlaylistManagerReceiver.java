package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity: loaded and expanded playlists, load misses and
 * expand errors.
 */
public class Audio103511$PlaylistManagerReceiver extends BroadcastReceiver {
	
	public Audio103511$PlaylistManagerReceiver(Audio103511 _activity) {
		super();
		activity = _activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivoro.soundeffect.Audio103511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Whether the service should be handed the loaded playlist:
			boolean playlistChanged = !(activity.audioService == null 
					|| activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().containsItemsOf(activity.playlist));			
			
			// playlistChanged was computed above from the old activity playlist, before it is
			// replaced. It can only be true when audioService is non-null, which the later
			// setPlaylist call relies on.
			RepeatMode repeat = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			// Get the reloaded playlist:
			Playlist fresh = Audio103511_PlaylistManager.getCurrentPlaylist();
			if (fresh != null) {
				activity.playlist = fresh;
				// The stored preferences override whatever modes the loaded playlist carries.
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlaylistMode(playlistMode);
				
				// Make sure the service (if present) is using the same data:
				activity.syncServicePlaylist(activity.playlist);
				
				// Assign the playlist as the data for the adapter again:
				activity.bindPlaylistToList(activity.getListView());
				
				// Update the shuffle/repeat mode:
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Saved back so the file holds the modes just applied.
				activity.savePlaylist();
				
				if (playlistChanged) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				}
				
				// Update the views and set the current track info:
				activity.refreshPlaybackUi();
				if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getPlayerState() == PlayerState.Paused) {
					if (activity.progressIndicator != null) {
						activity.progressIndicator.startBlinking();
					}
				}
			}
		} else if ("com.mivoro.soundeffect.Audio103511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// The playlist was not loaded previously.  Expand it:
			activity.expandPlaylist();
		} else if ("com.mivoro.soundeffect.Audio103511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Whether the service should be handed the expanded playlist:
			boolean playlistChanged = !(activity.audioService == null
					|| activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().containsItemsOf(activity.playlist));			

			RepeatMode repeat = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist fresh = Audio103511_PlaylistManager.getCurrentPlaylist();
			if (fresh != null) {
				activity.playlist = fresh;
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlaylistMode(playlistMode);
				
				// Make sure the service (if present) is using the same data:
				activity.syncServicePlaylist(activity.playlist);
				
				// Assign the playlist as the data for the adapter again:
				activity.bindPlaylistToList(activity.getListView());
				
				// Update the shuffle/repeat mode:
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				// Unlike the loaded case, nothing is saved here; the expand request asked the
				// manager to save after expanding.
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				if (playlistChanged) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				}
			}
			
			// Hidden even when no playlist came back.
			activity.hideRefreshProgress();
		} else if (!"com.mivoro.soundeffect.Audio103511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivoro.soundeffect.Audio103511.PlaylistManager.broadcast.ERROR".equals(action)) {
			String text = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
			if (text != null) {
				PlaylistStatus error = PlaylistStatus.valueOf(text);
				// Only an expand error needs handling: it stops the refresh animation.
				switch (error) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
	
	final Audio103511 activity;

}
