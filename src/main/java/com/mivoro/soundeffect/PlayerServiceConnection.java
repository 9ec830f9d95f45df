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
        // The binder must be a ServiceBinder, or the cast throws ClassCastException.
        this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceBound = true;
        this.audio.updatePlayerControls();
        Audio103507.updateProgressUi();
        // Only a Paused state triggers resumePlaybackUi on connect.
        if (this.audio.audioService.getState() == PlaybackState.Paused) {
            Audio103507.resumePlaybackUi(this.audio);
        }
        if (this.audio.playlist != null && this.audio.audioService != null) {
            Playlist livePlaylist = this.audio.audioService.getPlaylist();
            // A missing or empty service playlist is seeded from the activity's playlist. A
            // differing one wins and replaces both the activity's copy and the adapter's.
            if (livePlaylist == null || livePlaylist.size() == 0) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.refresh();
                this.audio.audioService.setPlaylistPosition(Audio103507
                        .getSavedPosition());
            } else if (this.audio.playlist.differsFrom(livePlaylist)) {
                this.audio.playlist = livePlaylist;
                this.audio.audioService.refresh();
                this.audio.audioService.setPlaylistPosition(Audio103507
                        .getSavedPosition());
                Audio103507.getSavedPosition();
                PlaylistAdapter adapter = (PlaylistAdapter) this.audio
                        .getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(livePlaylist);
                }
            }
            Audio103507.getSavedPosition();
            // Selection and scroll are restored only when a playlist exists and
            // needsSelectionRestore is set.
            if (this.audio.needsSelectionRestore) {
                Audio103507.restoreSelection(this.audio);
                Audio103507.restoreScroll(this.audio);
            }
        }
        // Runs on every connect, even when there is no playlist.
        Audio103507.onConnectionReady(this.audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName cn) {
        // Only the flag is cleared. audioService keeps its last reference.
        this.audio.serviceBound = false;
    }
}
