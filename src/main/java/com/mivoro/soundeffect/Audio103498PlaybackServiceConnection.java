/*
 * Handles binding to the playback service. On connect it stores the service, refreshes the seek
 * bar and the paused-time blinking, and reconciles the activity's playlist with the service's. A
 * pending list reload then runs once, and the mode indicators are refreshed.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio103498PlaybackServiceConnection implements ServiceConnection {
    final Audio103498 audio;
    
    Audio103498PlaybackServiceConnection(Audio103498 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceBound = true;
        this.audio.updateSeekBar();
        Playlist servicePlaylist;
        PlaylistAdapter listAdapter;
        this.audio.updateSeekBar();
        // Only a paused player starts the time blinking; other states leave it alone.
        if (this.audio.audioService.getPlayerState() == PlayerState.Paused) {
            this.audio.startTimeBlinking();
        }
        if (this.audio.playlist != null && this.audio.audioService != null) {
            servicePlaylist = this.audio.audioService.getPlaylist();
            // A null and an empty service playlist are treated alike: the service takes the
            // activity's playlist and applies it.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.applyPlaylist();
                this.audio.audioService.setChangingPlayer(Audio103498.changingPlayer);
            } else {
                // Equal lists make the activity and adapter adopt the service's instance, so both
                // sides share one object; differing lists change nothing.
                if (this.audio.playlist.isEqualTo(servicePlaylist)) {
                    this.audio.playlist = servicePlaylist;
                    this.audio.audioService.applyPlaylist();
                    this.audio.audioService.setChangingPlayer(Audio103498.changingPlayer);
                    listAdapter = (PlaylistAdapter) this.audio.getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            // needsReload is cleared after the reload so it runs once per request, and it is only
            // checked when the activity has a playlist.
            if (this.audio.needsReload) {
                this.audio.updateList(this.audio.getListView());
                this.audio.needsReload = false;
            }
        }
        this.audio.updateIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is cleared; audioService keeps its last reference.
        this.audio.serviceBound = false;
    }
}
