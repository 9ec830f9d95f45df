/*
 * Completes binding to the audio service for Audio103520. It stores the service, refreshes the
 * playback UI, starts time blinking if playback is paused, and then reconciles playlists. If the
 * service has no playlist or an empty one, it takes the activity's. If the two are equal, the
 * activity and its adapter adopt the service's instance. Otherwise neither side changes.
 * Disconnecting only clears serviceBound and leaves audioService set.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioPlaylistServiceConnection implements ServiceConnection {
	final Audio103520 activity;

	AudioPlaylistServiceConnection(Audio103520 audioPlaylist) {
		this.activity = audioPlaylist;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName,
			IBinder iBinder) {
		Playlist playlist;
		this.activity.audioService = (AudioService) ((ServiceBinder) iBinder)
				.getService();
		this.activity.serviceBound = true;
		this.activity.refreshPlaybackUi();
		this.activity.refreshPlaybackUi();
		// A paused player starts the time blinking right after binding.
		if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
			this.activity.startTimeBlinking();
		}
		if (this.activity.playlist != null && this.activity.audioService != null) {
			playlist = this.activity.audioService.getPlaylist();
			if (playlist == null || playlist.size() == 0) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.applyPlaylist();
				this.activity.audioService
						.setChangingPlayer(Audio103520.changingPlayer);
			} else if (this.activity.playlist.isEqualTo(playlist)) {
				// After this assignment the activity and the service hold the same Playlist
				// object, so edits through either side affect both.
				this.activity.playlist = playlist;
				this.activity.audioService.applyPlaylist();
				this.activity.audioService
						.setChangingPlayer(Audio103520.changingPlayer);
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.activity
						.getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			// The list is repopulated, and the flag cleared, only when listNeedsRefresh is set.
			if (this.activity.listNeedsRefresh) {
				this.activity.populateList(this.activity.getListView());
				this.activity.listNeedsRefresh = false;
			}
		}
		// updateIndicators runs even when the activity has no playlist.
		this.activity.updateIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		this.activity.serviceBound = false;
	}
}
