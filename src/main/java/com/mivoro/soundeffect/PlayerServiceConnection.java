/*
 * Links Audio103507 to the playback service. On bind it stores the service, refreshes the controls
 * and starts the blink for a paused player. It then reconciles the screen's playlist with the
 * service's, restores the list selection once if asked, and updates the indicators. On disconnect
 * it only clears serviceBound.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Binds to audio service
final class PlayerServiceConnection implements ServiceConnection {
    final Audio103507 audio;

    PlayerServiceConnection(Audio103507 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void onServiceConnected(ComponentName cn, IBinder service) {
        // The binder must be a ServiceBinder whose getService returns an AudioService, or this
        // cast throws.
        this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceBound = true;
        this.audio.updatePlayerControls();
        this.audio.updatePlayerControls();
        // Only a Paused state starts the indicator blinking on connect.
        if (this.audio.audioService.getPlayerState() == PlayerState.Paused) {
            this.audio.startIndicatorBlink();
        }
        // The playlist sync is skipped when the screen has no playlist.
        if (this.audio.playlist != null && this.audio.audioService != null) {
            Playlist livePlaylist = this.audio.audioService.getPlaylist();
            // A missing or empty service playlist is seeded from the activity's playlist. One with
            // the same tracks replaces both the activity's copy and the adapter's, so all share it.
            if (livePlaylist == null || livePlaylist.size() == 0) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.applyPlaylist();
                this.audio.audioService.setChangingPlayer(Audio103507
                        .changingPlayer);
            } else if (this.audio.playlist.isEqualTo(livePlaylist)) {
                this.audio.playlist = livePlaylist;
                this.audio.audioService.applyPlaylist();
                this.audio.audioService.setChangingPlayer(Audio103507
                        .changingPlayer);
                PlaylistAdapter adapter = (PlaylistAdapter) this.audio
                        .getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(livePlaylist);
                }
            }
            // needsSelectionRestore is a one-shot flag: refreshList runs once and the flag is
            // reset, so later reconnects skip it.
            if (this.audio.needsSelectionRestore) {
                this.audio.refreshList(this.audio.getListView());
                this.audio.needsSelectionRestore = false;
            }
        }
        // updateIndicators runs on every connect, even when the playlist sync was skipped.
        this.audio.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName cn) {
        // audioService is not cleared here, so it keeps the last reference after the service
        // disconnects.
        this.audio.serviceBound = false;
    }
}
