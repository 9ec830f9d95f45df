/*
 * Reacts to the playlist manager service's load, expand and error broadcasts by installing the
 * manager's current playlist into the activity. The loaded and expanded paths both keep the user's
 * saved repeat and shuffle modes, hand the playlist to the service through syncServicePlaylist,
 * rebuild the list and indicators, and point the service at the new playlist when it was idle or
 * on the old one. A failed load falls back to expanding, whose result comes back here as
 * PLAYLIST_EXPANDED.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103507$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio103507 activity;

    public Audio103507$PlaylistManagerReceiver(Audio103507 activeActivity) {
        activity = activeActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivoro.soundeffect.Audio103507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced: true when the service has no playlist
            // or its playlist holds the items of the old one, so the service follows the swap only
            // when it was idle or on these tracks.
            boolean playlistIsAudioPlaylist = (activity.audioService != null && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().containsItemsOf(activity.playlist)));

            // Modes are read from preferences and stamped onto the new playlist, so the user's
            // choice survives the reload.
            RepeatMode originalRepeat = activity.getRepeatMode();
            PlaylistMode originalMode = activity.getShuffleMode();
            Playlist newPlaylist = Audio103507_PlaylistManager.getCurrentPlaylist();

            // A null playlist from the manager leaves the current one and the service untouched.
            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(originalRepeat);
                activity.playlist.setPlaylistMode(originalMode);

                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();

                // Only the loaded path saves here; the expanded path has the manager save by
                // passing SAVE_AFTER_EXPANDING with its request.
                activity.savePlaylist();

                if (playlistIsAudioPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }

                activity.updatePlayerControls();

                // If the service was paused on this playlist, show the paused indication.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getPlayerState() == PlayerState.Paused)
                {
                    activity.startIndicatorBlink();
                }
            }
        } else if ("com.mivoro.soundeffect.Audio103507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so the playlist is rebuilt from resources; the
            // result arrives later as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        } else if ("com.mivoro.soundeffect.Audio103507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playlistIsAudioPlaylist = (activity.audioService != null && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().containsItemsOf(activity.playlist)));

            RepeatMode originalRepeat = activity.getRepeatMode();
            PlaylistMode originalMode = activity.getShuffleMode();
            Playlist newPlaylist = Audio103507_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                newPlaylist.setRepeatMode(originalRepeat);
                newPlaylist.setPlaylistMode(originalMode);

                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();

                if (playlistIsAudioPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
            }
            // Runs even when no playlist came back, so the refresh spinner stops in either case.
            activity.hideRefreshProgress();
        } else if ("com.mivoro.soundeffect.Audio103507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.mivoro.soundeffect.Audio103507.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // valueOf throws when the STATUS extra is not the exact name of a PlaylistStatus
                // constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    // Only an expansion failure removes the spinner; other statuses are ignored.
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
