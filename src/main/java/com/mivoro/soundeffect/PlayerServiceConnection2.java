/*
 * Handles the audio service binding. On connect it stores the service, marks the activity
 * connected, refreshes the seek bar and starts blinking when the player is paused. It then
 * reconciles the activity's playlist with the service's, runs a pending list-adapter update once,
 * and refreshes the mode indicators.
 */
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
        this.activity.updateSeekBar();
        if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
            this.activity.startBlinking();
        }
        // audioService was just assigned, so in practice only the activity's playlist can make
        // this false.
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist playlist = this.activity.audioService.getPlaylist();
            // A missing or empty service playlist is filled from this activity. An equal one
            // replaces the activity's list, and the adapter follows.
            if (playlist == null || playlist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.applyPlaylist();
                // changingPlayer is read from a static field on the activity class, shared by
                // every instance.
                this.activity.audioService.setChangingPlayer(Audio103513.changingPlayer);
            } else if (this.activity.playlist.isEqualTo(playlist)) {
                this.activity.playlist = playlist;
                this.activity.audioService.applyPlaylist();
                this.activity.audioService.setChangingPlayer(Audio103513.changingPlayer);
                // The adapter is pointed at the same list object the activity now holds.
                final PlaylistAdapter pl = (PlaylistAdapter) this.activity.getListAdapter();
                if (pl != null) {
                    pl.setPlaylist(playlist);
                }
            }
            // The flag is cleared after one update, so later reconnects do not repeat it.
            if (this.activity.autoPlayPending) {
                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.autoPlayPending = false;
            }
        }
        this.activity.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // audioService keeps its old reference here; only serviceConnected records the loss.
        this.activity.serviceConnected = false;
    }
}
