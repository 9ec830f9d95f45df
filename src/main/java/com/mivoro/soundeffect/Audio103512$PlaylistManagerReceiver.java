/*
 * Reacts to the playlist manager's broadcasts for the owning activity. A loaded or expanded
 * playlist is read from the manager's static current playlist, takes the repeat and shuffle modes
 * from the activity, and is synced to the bound service, shown in the list and reflected in the
 * mode icons. A missing saved playlist starts an expansion, whose result comes back here. The
 * refresh spinner is hidden once expansion finishes or fails while expanding.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103512$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Audio103512 activity;
	
	public Audio103512$PlaylistManagerReceiver(Audio103512 audio103512) {
		
		activity = audio103512;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// A flag, not a count: nonzero means the new list is handed to the service again after
		// syncing, and either check below may set it to 0.
		int handToService = 1;
		String action = intent.getAction();
		
		if ("com.mivoro.soundeffect.Audio103512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			
			// handToService stays 1 only when a service is bound and has no playlist or a matching
			// one; only then is the new list handed over again below.
			if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().containsItemsOf(activity.playlist)) {
				handToService = 0;
			}
			
			RepeatMode repeatMode = activity.getRepeatMode();
			
			PlaylistMode shuffleMode = activity.getShuffleMode();
			
			// A null result skips every update below, leaving the current list in place.
			Playlist playlist = Audio103512_PlaylistManager.getCurrentPlaylist();
			
			if (playlist != null) {
				
				activity.playlist = playlist;
				// Repeat and shuffle come from the activity's stored modes and overwrite whatever
				// the loaded list carried.
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateModeIcons();
				// Only this branch saves at once; an expanded list is saved by the manager, since
				// expandPlaylist asks it to save after expanding.
				activity.savePlaylist();
				
				if (handToService != 0) {
					// handToService is 0 whenever audioService is null, so this call never runs
					// without a service.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyPlaylist();
				}
				
				activity.updateSeekBar();
				
				// A paused playlist starts blinking its time at once instead of waiting for the
				// next state broadcast.
				if ((activity.audioService != null) && activity.isPlayingPlaylist()
						&& (activity.audioService.getPlayerState() == PlayerState.Paused)) {
					activity.startTimeBlink();
				}
			}
		} else {
			
			if ("com.mivoro.soundeffect.Audio103512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so one is built from the resource arrays; the manager
				// reports back with PLAYLIST_EXPANDED or ERROR.
				activity.expandPlaylist();
			} else {
				if ("com.mivoro.soundeffect.Audio103512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

					if (activity.audioService == null || activity.audioService.getPlaylist() != null
							&& !activity.audioService.getPlaylist().containsItemsOf(activity.playlist)) {
						handToService = 0;
					}
					
					RepeatMode repeatMode = activity.getRepeatMode();
					
					PlaylistMode shuffleMode = activity.getShuffleMode();
					
					Playlist playlist = Audio103512_PlaylistManager.getCurrentPlaylist();
					
					if (playlist != null) {
						
						activity.playlist = playlist;
						activity.playlist.setRepeatMode(repeatMode);
						activity.playlist.setPlaylistMode(shuffleMode);
						
						activity.syncServicePlaylist(activity.playlist);
						activity.updateListAdapter(activity.getListView());
						activity.updateModeIcons();
						
						if (handToService != 0) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.applyPlaylist();
						}
					}
					
					// Runs even when no playlist came back, so the spinner is hidden after any
					// expansion result.
					activity.hideRefreshProgress();
					
				} else {
					// PLAYLIST_SAVED needs no action; for ERROR only the ERROR_EXPANDING status
					// hides the spinner, and a missing status does nothing.
					if (!"com.mivoro.soundeffect.Audio103512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
							&& "com.mivoro.soundeffect.Audio103512.PlaylistManager.broadcast.ERROR".equals(action)) {
						
						String status = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
						
						if (status != null) {
						
							// valueOf throws on a status name that is not a PlaylistStatus.
							PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
							switch (playlistStatus) {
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
	}
	
}
