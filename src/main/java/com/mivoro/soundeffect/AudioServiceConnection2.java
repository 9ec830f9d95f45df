/*
 * Connects the activity to the playback service and reconciles playlists once the binding arrives.
 * On connect it stores the service, marks it bound, refreshes the playback UI and, if the activity
 * holds a playlist, either adopts the service's matching non-empty playlist or pushes its own into
 * a service whose playlist is null or empty. A pending list-selection restore runs after that
 * sync. Disconnect only clears the bound flag.
 */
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
		// The binder must be a ServiceBinder whose service is an AudioService; otherwise the casts
		// throw ClassCastException.
		audio.audioService = (AudioService)((ServiceBinder)binder).getService();
		audio.serviceBound = true;
		audio.updatePlaybackUi();
		audio.updatePlaybackUi();
		if (audio.audioService.getPlayerState() == PlayerState.Paused) {
			audio.hideProgress();
		}
		if (audio.playlist != null && audio.audioService != null) {
			final Playlist boundPlaylist = audio.audioService.getPlaylist();
			if (boundPlaylist != null && boundPlaylist.size() != 0) {
				// If the service's non-empty playlist differs from the activity's, nothing in this
				// block runs and neither playlist is replaced.
				if (audio.playlist.isEqualTo(boundPlaylist)) {
					audio.playlist = boundPlaylist;
					audio.audioService.applyPlaylist();
					audio.audioService.setChangingPlayer(Audio103508.changingPlayer);
					final PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(boundPlaylist);
					}
				}
			}
			else {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.applyPlaylist();
				audio.audioService.setChangingPlayer(Audio103508.changingPlayer);
			}
			if (audio.pendingSelectionRestore) {
				audio.updateListAdapter(audio.getListView());
				audio.pendingSelectionRestore = false;
			}
		}
		audio.updateModeIndicators();
	}
	
	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		audio.serviceBound = false;
	}
}
