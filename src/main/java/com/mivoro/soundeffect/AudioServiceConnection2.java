package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to the audio playback service; syncs the playlist on connect.
 */
final class AudioServiceConnection2 implements ServiceConnection {
	final Audio103508 audio;
	
	AudioServiceConnection2(Audio103508 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		// The binder must be a ServiceBinder, otherwise the cast throws ClassCastException.
		audio.audioService = (AudioService)((ServiceBinder)binder).getService();
		audio.serviceBound = true;
		audio.updatePlaybackUi();
		Audio103508.syncPlaybackUi();
		if (audio.audioService.getState() == PlaybackState.Paused) {
			Audio103508.refreshPausedState(audio);
		}
		if (audio.playlist != null && audio.audioService != null) {
			final Playlist boundPlaylist = audio.audioService.getPlaylist();
			// A non-empty service playlist with matching content replaces the local one, so both
			// share one instance; differing content leaves both unchanged.
			if (boundPlaylist != null && boundPlaylist.size() != 0) {
				if (audio.playlist.matchesContent(boundPlaylist)) {
					audio.playlist = boundPlaylist;
					audio.audioService.refresh();
					audio.audioService.setStreamType(Audio103508.getStreamType());
					Audio103508.getStreamType();
					final PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(boundPlaylist);
					}
				}
			}
			else {
				// An empty or missing service playlist is replaced by the local one.
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				audio.audioService.setStreamType(Audio103508.getStreamType());
			}
			Audio103508.getStreamType();
			// Selection and list position are restored only when flagged and a local playlist
			// exists.
			if (audio.pendingSelectionRestore) {
				Audio103508.restoreSelection(audio);
				Audio103508.restoreListPosition(audio);
			}
		}
		// This runs even when there is no local playlist.
		Audio103508.updatePlaybackState(audio);
	}
	
	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		audio.serviceBound = false;
	}
}
