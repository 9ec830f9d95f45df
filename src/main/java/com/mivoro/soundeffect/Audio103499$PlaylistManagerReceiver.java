package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the playlist manager.
 */
public class Audio103499$PlaylistManagerReceiver extends BroadcastReceiver {
    public Audio103499$PlaylistManagerReceiver(Audio103499 audioPlaylistActivity) {
        this.audio = audioPlaylistActivity;
    }

    final Audio103499 audio;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // For LOADED and EXPANDED, "playing" is judged against the old playlist before the field
        // is replaced. A service holding no playlist also counts as playing.
        if ("com.mivoro.soundeffect.Audio103499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Update the user interface to resume any audio playback
            // and observe any repeat/shuffle playlist mode.
            boolean playing = (audio.audioService != null) && ((audio.audioService.getPlaylist() == null) ||
                    audio.audioService.getPlaylist().containsItemsOf(audio.playlist));

            // Stored preference modes override whatever the loaded playlist carries.
            RepeatMode savedRepeatMode = audio.getRepeatMode();
            PlaylistMode savedPlaylistMode = audio.getShuffleMode();
            // The manager hands the playlist over through a static holder. If it is null, nothing
            // is updated.
            Playlist currentPlaylist = Audio103499_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                audio.playlist = currentPlaylist;
                audio.playlist.setRepeatMode(savedRepeatMode);
                audio.playlist.setPlaylistMode(savedPlaylistMode);

                // Connect the user interface playlist to the service.
                audio.connectServicePlaylist(audio.playlist);

                // Update the user interface.
                audio.updateListAdapter(audio.getListView());
                audio.updateModeIcons();

                // Save the playlist.
                audio.savePlaylist();

                if (playing) {
                    // Hand the loaded playlist to the service.
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.applyPlaylist();
                }

                // Update the progress bar.
                audio.updateSeekBar();
                boolean paused = audio.audioService != null &&
                    audio.isPlayingPlaylist() &&
                    audio.audioService.getPlayerState() ==
                    PlayerState.Paused;
                // Resumes blinking for a paused track after the list has been rebuilt.
                if (paused) {
                    audio.startBlinking();
                }
            }
        }
        else if ("com.mivoro.soundeffect.Audio103499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Expand the playlist.
            audio.expandPlaylist();
        }
        else if ("com.mivoro.soundeffect.Audio103499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Update the user interface to resume any audio playback
            // and observe any repeat/shuffle playlist mode.
            boolean playing = (audio.audioService != null) && ((audio.audioService.getPlaylist() == null) ||
                    audio.audioService.getPlaylist().containsItemsOf(audio.playlist));

            RepeatMode savedRepeatMode = audio.getRepeatMode();
            PlaylistMode savedPlaylistMode = audio.getShuffleMode();
            Playlist currentPlaylist = Audio103499_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                audio.playlist = currentPlaylist;
                audio.playlist.setRepeatMode(savedRepeatMode);
                audio.playlist.setPlaylistMode(savedPlaylistMode);

                // Connect the user interface playlist to the service.
                audio.connectServicePlaylist(audio.playlist);

                // Update the user interface.
                audio.updateListAdapter(audio.getListView());
                audio.updateModeIcons();

                if (playing) {
                    // Hand the expanded playlist to the service.
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.applyPlaylist();
                }
            }
            // Hide the progress indicator in the action bar.
            audio.hideProgressIndicator();
        }
        else if ("com.mivoro.soundeffect.Audio103499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do when the playlist's saved.
        }
        else if ("com.mivoro.soundeffect.Audio103499.PlaylistManager.broadcast.ERROR".equals(action)) {
            String playlistStatusText = 
                intent.getStringExtra(
                    "com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
            if (playlistStatusText != null) {
                // valueOf throws for an unknown status name. Only ERROR_EXPANDING has any effect.
                PlaylistStatus playlistStatus =
                    PlaylistStatus.valueOf(playlistStatusText);
                switch (playlistStatus) {
                case ERROR_EXPANDING:
                    // Hide the progress indicator in the action bar.
                    audio.hideProgressIndicator();
                    break;

                default:
                    break;
                }
            }
        }
    }
}
