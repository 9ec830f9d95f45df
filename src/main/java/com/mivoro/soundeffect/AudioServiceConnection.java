/*
 * Binds an Audio103503 activity to its AudioService. On connect it stores the service, refreshes
 * the seek bar, and reconciles the activity's playlist with the one the service holds. On
 * disconnect it only clears the bound flag.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio103503 activity;

    AudioServiceConnection(final Audio103503 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        this.activity.updateSeekBar();
        // A paused player makes the progress indicator start blinking.
        if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
            this.activity.progressIndicator.startBlinking();
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            final Playlist playlist = this.activity.audioService.getPlaylist();
            // An empty or missing service playlist is replaced by the activity's, which is then
            // applied along with the changing-player setting.
            if (playlist == null || playlist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.applyPlaylist();
                this.activity.audioService.setChangingPlayer(Audio103503.changingPlayer);
            }
            else if (this.activity.playlist.isEqualTo(playlist)) {
                this.activity.playlist = playlist;
                this.activity.audioService.applyPlaylist();
                this.activity.audioService.setChangingPlayer(Audio103503.changingPlayer);
                final PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // A pending sync rebuilds the list adapter once and then clears the flag.
            if (this.activity.needsPlaylistSync) {
                this.activity.refreshListAdapter(this.activity.getListView());
                this.activity.needsPlaylistSync = false;
            }
        }
        // The mode icons are refreshed even when the activity has no playlist.
        this.activity.updateShuffleIcon(this.activity.getPlaylistMode());
        this.activity.updateRepeatIcon(this.activity.getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // audioService stays set here; only serviceBound drops to false.
        this.activity.serviceBound = false;
    }
}
