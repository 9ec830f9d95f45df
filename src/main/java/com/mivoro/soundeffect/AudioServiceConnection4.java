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

		if (audio.audioService.getState() == PlayerState.Paused) {
			audio.label();
		}

		if (null != audio.playlist && null != audio.audioService) {
			final Playlist playlist = audio.audioService.getPlaylist();
			// An empty service takes this screen's playlist. A differing service playlist instead
			// replaces the local one and the adapter's.
			if (null == playlist || playlist.size() == 0) {
				// The service is empty, so populate it.
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.prepare();
				// Both paths prepare and reset the start from the static startPosition.
				audio.audioService.setStartPosition(Audio103516.startPosition);
			} else if (audio.playlist.differsFrom(playlist)) {
				audio.playlist = playlist;
				audio.audioService.prepare();
				audio.audioService.setStartPosition(Audio103516.startPosition);
				final PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
				if (null != adapter)
					adapter.setPlaylist(playlist);
			}

			if (audio.pendingSync) {
				audio.reprioritizeCache();
				audio.stealPlaylist();
			}
		}
		// Runs on every connect, even when there is no local playlist.
		audio.positionList();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared, and audioService keeps the old reference.
		audio.serviceBound = false;
	}
}
