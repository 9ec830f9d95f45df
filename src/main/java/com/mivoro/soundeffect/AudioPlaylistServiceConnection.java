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
		// Set before refreshPlaybackUi so the refresh sees the bound service.
		this.activity.serviceBound = true;
		this.activity.refreshPlaybackUi();
		Audio103520.access$4000();
		// A paused player triggers access$6800 right after binding.
		if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
			Audio103520.access$6800(this.activity);
		}
		if (this.activity.playlist != null && this.activity.audioService != null) {
			playlist = this.activity.audioService.getPlaylist();
			// An absent or empty service playlist takes this activity's playlist. A non-matching,
			// non-empty one is left untouched.
			if (playlist == null || playlist.size() == 0) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.syncPlaylist();
				this.activity.audioService
						.setClient(Audio103520.access$4800());
			} else if (this.activity.playlist.matches(playlist)) {
				// On a match the local reference is replaced by the service's playlist, so both
				// hold the same object, and the adapter is pointed at it.
				this.activity.playlist = playlist;
				this.activity.audioService.syncPlaylist();
				this.activity.audioService
						.setClient(Audio103520.access$4800());
				Audio103520.access$4800();
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.activity
						.getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.updatePlaylist(playlist);
				}
			}
			Audio103520.access$4800();
			// access$7600 runs before access$7700, and only when listNeedsRefresh is set.
			if (this.activity.listNeedsRefresh) {
				Audio103520.access$7600(this.activity);
				Audio103520.access$7700(this.activity);
			}
		}
		// Runs even when either playlist is null.
		Audio103520.access$7100(this.activity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		this.activity.serviceBound = false;
	}
}
