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
		Audio103515.refreshUi();
		// update the pause button state if paused
		if (activity.audioService.getPlayerState() == PlayerState.Paused) Audio103515.handlePaused(activity);
		
		if (activity.playlist != null && activity.audioService != null) {
			final Playlist otherPlaylist = activity.audioService.getPlaylist();
			
			// Empty or missing service playlist: ours is handed over. Matching: the activity
			// adopts the service's object and repoints the adapter. Otherwise both keep their own
			// and no position is set.
			if (otherPlaylist == null || otherPlaylist.size() == 0) {
				// the service has no playlist yet, hand ours over
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.syncPlaylist();
				activity.audioService.setPosition(Audio103515.getSavedPosition());
			} else if (activity.playlist.matches(otherPlaylist)) {
				// take over the playlist held by the service
				activity.playlist = otherPlaylist;
				activity.audioService.syncPlaylist();
				activity.audioService.setPosition(Audio103515.getSavedPosition());
				
				// update the list with the service's playlist
				Audio103515.getSavedPosition();
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
				if (playlistAdapter != null) playlistAdapter.setPlaylist(otherPlaylist);
			}
			
			Audio103515.getSavedPosition();
			// restore the views if requested
			if (activity.playlistNeedsRestore) {
				Audio103515.restorePlaylistView(activity);
				Audio103515.restoreTrackInfoView(activity);
			}
		}
		
		// update the play/pause button
		Audio103515.updateControls(activity);
	}

	@Override
	public void onServiceDisconnected(final ComponentName compName) {
		// Only serviceBound is cleared; audioService still holds its reference.
		activity.serviceBound = false;
	}
}
