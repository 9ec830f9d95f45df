/*
 * Connection callback for Audio103506's playback service. Once bound, it stores the AudioService,
 * refreshes the seek bar and the pause blink, reconciles the activity's playlist with the one the
 * service holds, and then redraws the shuffle and repeat indicators. Reconciliation runs only when
 * the activity already has a playlist. A connection that arrives before the playlist loads
 * therefore leaves the service's list alone.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio103506PlayerServiceConnection implements ServiceConnection {
    final Audio103506 audio;

    Audio103506PlayerServiceConnection(Audio103506 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void onServiceConnected(ComponentName cn, IBinder service) {
        // The cast only works for a binder from the same process.
        this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceConnected = true;
        this.audio.updateSeekBar();
        // Only a Paused service starts the time label blinking on connect.
        if (this.audio.audioService.getPlayerState() == PlayerState.Paused) {
            this.audio.startTimeBlinking();
        }
        if (this.audio.playlist != null && this.audio.audioService != null) {
            Playlist servicePlaylist = this.audio.audioService.getPlaylist();
            // A service with no tracks takes the activity's playlist. A service holding the same
            // tracks lends its playlist object to the activity and its adapter, so both share one
            // instance. Otherwise each side keeps its own playlist.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.applyPlaylist();
                // Audio103506.changingPlayer is a static flag of that class. It is passed on every
                // time the service takes or keeps this playlist.
                this.audio.audioService.setChangingPlayer(Audio103506.changingPlayer);
            } else if (this.audio.playlist.isEqualTo(servicePlaylist)) {
                this.audio.playlist = servicePlaylist;
                this.audio.audioService.applyPlaylist();
                this.audio.audioService.setChangingPlayer(Audio103506.changingPlayer);
                PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // needsSync is consumed only on this playlist path. Without a playlist it stays set,
            // and refreshList handles it later.
            if (this.audio.needsSync) {
                this.audio.refreshList(this.audio.getListView());
                this.audio.needsSync = false;
            }
        }
        // The indicators are redrawn on every connect, with or without a playlist.
        this.audio.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName cn) {
        // Called only when the service's process ends, not on unbind. audioService keeps its
        // reference.
        this.audio.serviceConnected = false;
    }
}
