package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Listener for the playback service connection.	
 * Receives an object on connection that allows service method calls.
 */
final class AltPlaybackServiceConnection implements ServiceConnection {
	final Audio103515 activity;
	AltPlaybackServiceConnection(Audio103515 activity) { this.activity = activity; }
	
	@Override
	public void onServiceConnected(final ComponentName compName, final IBinder service) {
		// get a reference to the service
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		// Set before the UI calls below so they see the bound state.
		activity.serviceBound = true;
		// update the seek bar
		activity.updateSeekBar();
		// update the UI immediately
		activity.updateSeekBar();
		// update the pause button state if paused
		if (activity.audioService.getPlayerState() == PlayerState.Paused) activity.startTimeBlinking();
		
		if (activity.playlist != null && activity.audioService != null) {
			final Playlist otherPlaylist = activity.audioService.getPlaylist();
			
			// Empty or missing service playlist: ours is handed over. Matching: the activity
			// adopts the service's object and repoints the adapter. Otherwise both keep their own
			// and no position is set.
			if (otherPlaylist == null || otherPlaylist.size() == 0) {
				// the service has no playlist yet, hand ours over
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.applyPlaylist();
				activity.audioService.setChangingPlayer(Audio103515.changingPlayer);
			} else if (activity.playlist.isEqualTo(otherPlaylist)) {
				// take over the playlist held by the service
				activity.playlist = otherPlaylist;
				activity.audioService.applyPlaylist();
				activity.audioService.setChangingPlayer(Audio103515.changingPlayer);
				
				// update the list with the service's playlist
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
				if (playlistAdapter != null) playlistAdapter.setPlaylist(otherPlaylist);
			}
			
			// restore the views if requested
			if (activity.playlistNeedsRestore) {
				activity.updateListAdapter(activity.getListView());
				activity.playlistNeedsRestore = false;
			}
		}
		
		// update the play/pause button
		activity.updateIndicators();
	}

	@Override
	public void onServiceDisconnected(final ComponentName compName) {
		// Only serviceBound is cleared; audioService still holds its reference.
		activity.serviceBound = false;
	}
}
