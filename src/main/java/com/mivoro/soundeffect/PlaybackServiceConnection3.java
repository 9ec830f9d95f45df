package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Listener for the playback service connection.	
 * Receives an object on connection that allows service method calls.
 */
final class PlaybackServiceConnection3 implements ServiceConnection {
	final Audio103514 activity;
	PlaybackServiceConnection3(Audio103514 activity) { this.activity = activity; }
	
	@Override
	public void onServiceConnected(final ComponentName compName, final IBinder service) {
		// get a reference to the service
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		// Set before any UI update, so the calls below already see the bound state.
		activity.bound = true;
		// update the seek bar
		activity.updateSeekBar();
		// update the UI immediately
		activity.updateSeekBar();
		// update the pause button state if paused
		if (activity.audioService.getPlayerState() == PlayerState.Paused) activity.progressIndicator.startBlinking();
		
		if (activity.playlist != null && activity.audioService != null) {
			final Playlist otherPlaylist = activity.audioService.getPlaylist();
			
			// Empty or missing service playlist: ours is handed over. Matching playlist: the
			// activity takes the service's object and repoints the adapter. Otherwise each keeps
			// its own and no position is set.
			if (otherPlaylist == null || otherPlaylist.size() == 0) {
				// the service has no playlist yet, hand ours over
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.applyPlaylist();
				activity.audioService.setChangingPlayer(Audio103514.changingPlayer);
			} else if (activity.playlist.isEqualTo(otherPlaylist)) {
				// take over the playlist held by the service
				activity.playlist = otherPlaylist;
				activity.audioService.applyPlaylist();
				activity.audioService.setChangingPlayer(Audio103514.changingPlayer);
				
				// update the list with the service's playlist
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
				if (playlistAdapter != null) playlistAdapter.setPlaylist(otherPlaylist);
			}
			
			// restore the views if requested
			if (activity.playOnLoad) {
				activity.bindListAdapter(activity.getListView());
				activity.playOnLoad = false;
			}
		}
		
		// update the play/pause button
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	@Override
	public void onServiceDisconnected(final ComponentName compName) {
		// Only the flag is cleared; audioService keeps its reference.
		activity.bound = false;
	}
}
