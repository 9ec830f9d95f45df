/*
 * Applies the results of Audio103513_PlaylistManager to the activity. A loaded or expanded
 * Playlist does not come in the intent but from the manager's static getCurrentPlaylist(). It
 * takes the modes stored in the activity's preferences, is pushed to the service and is shown in
 * the list. PLAYLIST_NOT_LOADED starts an expand. PLAYLIST_EXPANDED and an ERROR with status
 * ERROR_EXPANDING both end the spinner that expandPlaylist showed, while PLAYLIST_SAVED matches no
 * branch.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103513$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio103513 activity;

    public Audio103513$PlaylistManagerReceiver(Audio103513 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivoro.soundeffect.Audio103513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Whether the service plays this activity's playlist, checked before it is replaced.
            boolean playlistPlaying = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
            // Modes are read from the preferences before the swap, so the new playlist takes the
            // user's shuffle and repeat choice instead of whatever it held.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            // A null result leaves the activity's playlist and list unchanged.
            Playlist p = Audio103513_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // syncServicePlaylist may hand the new playlist to the service and select in it
                // the track being played. The existing adapter is then reused through setPlaylist.
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateModeIndicators();
                // Only the loaded branch writes the playlist back to Audio103513_playlist.json.
                // The expanded branch relies on the SAVE_AFTER_EXPANDING extra sent by
                // expandPlaylist.
                activity.savePlaylist();
                // Re-applies the playlist to the service when the earlier check found the service
                // holding no playlist or one with these items.
                if (playlistPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
                activity.updateSeekBar();
                // Restores the paused look: the current time blinks only when this playlist is the
                // one paused in the service.
                if (activity.audioService != null && activity.isPlayingThisPlaylist()
                        && activity.audioService.getPlayerState() == PlayerState.Paused) {
                    activity.startBlinking();
                }
            }
        } else if ("com.mivoro.soundeffect.Audio103513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist, so the playlist is rebuilt from the resource arrays.
            this.activity.expandPlaylist();
        } else if ("com.mivoro.soundeffect.Audio103513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Whether the service plays this activity's playlist, checked before it is replaced.
            boolean playlistPlaying = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist p = Audio103513_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateModeIndicators();
                if (playlistPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
            }
            // Hidden even when getCurrentPlaylist() is null, so a failed expand does not leave the
            // spinner running.
            this.activity.hideProgressIndicator();
        } else if (!"com.mivoro.soundeffect.Audio103513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivoro.soundeffect.Audio103513.PlaylistManager.broadcast.ERROR".equals(action)) {
            String extra = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
            if (extra != null) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for an unknown status
                // name. Statuses other than ERROR_EXPANDING are ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(extra);
                switch (status) {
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
