/*
 * Handles the playlist manager's broadcasts for the audio activity. A loaded or expanded playlist
 * is taken from Audio103521_PlaylistManager's static current-playlist slot, given the repeat and
 * shuffle modes stored in preferences, handed to the audio service and shown in the list. A failed
 * load starts an expansion, whose later PLAYLIST_EXPANDED broadcast lands in the expanded branch
 * here, and the refresh spinner is hidden when expansion ends or reports ERROR_EXPANDING.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103521$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio103521 activity;

    public Audio103521$PlaylistManagerReceiver(Audio103521 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isServiceSynced = true;
        String action = intent.getAction();
        if ("com.mivoro.soundeffect.Audio103521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // && binds tighter than ||, so the flag stays true only when a service exists and its
            // playlist is null or shares items with the activity's playlist from before this load;
            // it is computed before that field is replaced below, and a false value also keeps the
            // later audioService calls from running with no service.
            if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
                    && !this.activity.audioService.getPlaylist().containsItemsOf(this.activity.playlist)) {
                isServiceSynced = false;
            }
            // The modes come from preferences, so the user's latest choices override whatever
            // modes the stored playlist carried.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            Playlist loadedPlaylist = Audio103521_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                // syncServicePlaylist may hand the playlist to the service with its position kept;
                // the setPlaylist and applyPlaylist below repeat the hand-over only when the flag
                // stayed true.
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.updateList(this.activity.getListView());
                this.activity.updateModeIndicators();
                // Only this branch writes the playlist back; expandPlaylist sends
                // SAVE_AFTER_EXPANDING, so the expanded one is saved by the manager itself.
                this.activity.savePlaylist();
                if (isServiceSynced) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.applyPlaylist();
                }
                this.activity.refreshControls();
                // refreshControls does not start blinking, so a paused track on this playlist
                // needs it restarted here.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist()
                        && this.activity.audioService.getPlayerState() == PlayerState.Paused) {
                    this.activity.startTimeBlinking();
                }
            }
        } else if ("com.mivoro.soundeffect.Audio103521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist, so it is rebuilt from the resource arrays; the
            // PLAYLIST_EXPANDED broadcast that follows is handled in the next branch.
            this.activity.expandPlaylist();
        } else if ("com.mivoro.soundeffect.Audio103521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
                    && !this.activity.audioService.getPlaylist().containsItemsOf(this.activity.playlist)) {
                isServiceSynced = false;
            }
            RepeatMode repeatMode2 = this.activity.getRepeatMode();
            PlaylistMode playlistMode2 = this.activity.getPlaylistMode();
            Playlist expandedPlaylist = Audio103521_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
                this.activity.playlist = expandedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode2);
                this.activity.playlist.setPlaylistMode(playlistMode2);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.updateList(this.activity.getListView());
                this.activity.updateModeIndicators();
                if (isServiceSynced) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.applyPlaylist();
                }
            }
            // Runs even when no playlist came back, so the spinner shown by expandPlaylist does
            // not stay up after the expansion broadcast.
            this.activity.hideProgressIndicator();
        } else if (!"com.mivoro.soundeffect.Audio103521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivoro.soundeffect.Audio103521.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws on a name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING is acted on, because it ends an expansion that showed the
                // spinner.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        this.activity.hideProgressIndicator();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
