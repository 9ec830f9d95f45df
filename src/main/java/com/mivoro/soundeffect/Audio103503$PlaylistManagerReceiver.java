/*
 * Applies the playlist manager's results to Audio103503. A loaded or expanded playlist is taken
 * from Audio103503_PlaylistManager.getCurrentPlaylist() and given the activity's stored repeat and
 * shuffle modes. It is then handed to the service and shown in the list. A missing saved playlist
 * starts an expansion, and an expansion that finishes or fails with ERROR_EXPANDING hides the
 * refresh spinner. Only the loaded path also saves the playlist and restores the paused blink.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103503$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio103503 activity;

	public Audio103503$PlaylistManagerReceiver(Audio103503 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivoro.soundeffect.Audio103503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced. It is true when the service has no
			// playlist, or when the service's playlist holds the items of the old one.
			boolean isPlaying = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
			// The stored preference modes win over whatever the loaded playlist carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist playlist = Audio103503_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateShuffleIcon(activity.getPlaylistMode());
				activity.updateRepeatIcon(activity.getRepeatMode());
				// Writes the loaded playlist back through the manager's SAVE action.
				activity.savePlaylist();
				// When isPlaying is true, the playlist is pushed again after syncServicePlaylist,
				// so the service ends up holding activity.playlist.
				if (isPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				}
				activity.updateSeekBar();
				// A paused service gets its blinking progress indicator back after the reload.
				if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getPlayerState() == PlayerState.Paused) {
					if (activity.progressIndicator != null)
						activity.progressIndicator.startBlinking();
				}
			}
		} else if ("com.mivoro.soundeffect.Audio103503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist: expandPlaylist rebuilds it from the resource arrays and shows the
			// refresh spinner.
			activity.expandPlaylist();
		} else if ("com.mivoro.soundeffect.Audio103503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlaying = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist playlist = Audio103503_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateShuffleIcon(activity.getPlaylistMode());
				activity.updateRepeatIcon(activity.getRepeatMode());
				if (isPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				}
			}
			// Runs even when getCurrentPlaylist() returned null, so the spinner is cleared after
			// any expansion broadcast.
			activity.hideRefreshProgress();
		} else if ("com.mivoro.soundeffect.Audio103503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivoro.soundeffect.Audio103503.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a STATUS that names no
				// PlaylistStatus constant.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				// Only an expansion failure clears the spinner; other errors leave the screen as
				// it is.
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
