package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection4 implements ServiceConnection {
	final Audio103516 audio;

	AudioServiceConnection4(Audio103516 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.audioService = (AudioService) ((ServiceBinder)service).getService();
		audio.serviceBound = true;
		audio.updateSeekBar();

		if (audio.audioService.getPlayerState() == PlayerState.Paused) {
			audio.progressIndicator.startBlinking();
		}

		if (null != audio.playlist && null != audio.audioService) {
			final Playlist playlist = audio.audioService.getPlaylist();
			// An empty service takes this screen's playlist. A service playlist with the same tracks
			// instead replaces the local one and the adapter's.
			if (null == playlist || playlist.size() == 0) {
				// The service is empty, so populate it.
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.applyPlaylist();
				// Both paths apply the playlist and pass the static changingPlayer.
				audio.audioService.setChangingPlayer(Audio103516.changingPlayer);
			} else if (audio.playlist.isEqualTo(playlist)) {
				audio.playlist = playlist;
				audio.audioService.applyPlaylist();
				audio.audioService.setChangingPlayer(Audio103516.changingPlayer);
				final PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
				if (null != adapter)
					adapter.setPlaylist(playlist);
			}

			if (audio.pendingSync) {
				audio.refreshList(audio.getListView());
				audio.pendingSync = false;
			}
		}
		// Runs on every connect, even when there is no local playlist.
		audio.updateShuffleIndicator(audio.getShuffleMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared, and audioService keeps the old reference.
		audio.serviceBound = false;
	}
}
