package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// ---------------------------------------------------------------------------
// Service connection
// ---------------------------------------------------------------------------
final class PlayerServiceConnection2 implements ServiceConnection {
    final Audio103513 activity;

    PlayerServiceConnection2(Audio103513 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        this.activity.serviceConnected = true;
        this.activity.updateSeekBar();
        Audio103513.refreshPlaybackUi();
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            Audio103513.restorePausedUi(this.activity);
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist playlist = this.activity.audioService.getPlaylist();
            // A missing or empty service playlist is filled from this activity. A differing one
            // replaces the activity's list, and the adapter follows.
            if (playlist == null || playlist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refreshPlaylist();
                this.activity.audioService.setListPosition(Audio103513.currentPosition());
            } else if (this.activity.playlist.isChangedFrom(playlist)) {
                this.activity.playlist = playlist;
                this.activity.audioService.refreshPlaylist();
                this.activity.audioService.setListPosition(Audio103513.currentPosition());
                Audio103513.currentPosition();
                final PlaylistAdapter pl = (PlaylistAdapter) this.activity.getListAdapter();
                if (pl != null) {
                    pl.updatePlaylist(playlist);
                }
            }
            Audio103513.currentPosition();
            // Auto play waits for the binding, and the pending flag is cleared after a single run.
            if (this.activity.autoPlayPending) {
                Audio103513.performAutoPlay(this.activity);
                Audio103513.clearAutoPlayPending(this.activity);
            }
        }
        // Runs on every connect, whether or not the activity has a playlist.
        Audio103513.onPlayerReady(this.activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared here. audioService keeps its last reference.
        this.activity.serviceConnected = false;
    }
}
