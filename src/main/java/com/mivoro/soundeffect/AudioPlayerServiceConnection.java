/*
 * Connects the Audio103518 screen to AudioService and brings both into step on connect. It stores
 * the service, marks it bound, refreshes the seek bar and starts time blinking for a paused
 * player. It then reconciles the playlists, reloads the list when needsReload is set, and finally
 * updates the indicators. changingPlayer tells the service whether its current track should become
 * the selected row.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio103518 to the audio service. On connect the service takes this activity's playlist
 * when it has none, or both share one instance when they hold the same tracks.
 */
final class AudioPlayerServiceConnection implements ServiceConnection {
    final Audio103518 activity;

    AudioPlayerServiceConnection(Audio103518 audioPlayer) {
        this.activity = audioPlayer;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast only works for a binder from the same process.
        this.activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        // Binding sends no STATE_CHANGED broadcast, so a paused player's blinking has to start
        // here.
        if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
            this.activity.startTimeBlinking();
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // applyPlaylist must follow setPlaylist so the handed-over playlist picks up the
                // stored shuffle and repeat modes and the player's state. setChangingPlayer then
                // needs that playlist in place to select the service's track.
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.applyPlaylist();
                this.activity.audioService.setChangingPlayer(Audio103518.changingPlayer);
            } else if (this.activity.playlist.isEqualTo(servicePlaylist)) {
                // Same tracks: the activity and its adapter switch to the service's playlist
                // object. Otherwise each side keeps its own playlist.
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.applyPlaylist();
                this.activity.audioService.setChangingPlayer(Audio103518.changingPlayer);
                PlaylistAdapter listAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(servicePlaylist);
                }
            }
            // needsReload is cleared only after a reload, which happens only when the screen has a
            // playlist.
            if (this.activity.needsReload) {
                this.activity.updateList(this.activity.getListView());
                this.activity.needsReload = false;
            }
        }
        this.activity.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Called only when the service's process ends, not on unbind.
        this.activity.serviceBound = false;
    }
}
