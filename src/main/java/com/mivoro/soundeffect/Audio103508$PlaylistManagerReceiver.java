/*
 * Reacts to results of the playlist manager service. After a load or an expansion it takes the
 * manager's current playlist, reapplies the shuffle and repeat modes stored in preferences, hands
 * the playlist to the audio service and refreshes the list and mode indicators. A load that finds
 * no usable saved playlist starts an expansion instead, and the spinner shown by expandPlaylist is
 * hidden when an expansion ends or fails. Only the load path saves the playlist and refreshes the
 * playback controls.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103508$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio103508 activity;

    public Audio103508$PlaylistManagerReceiver(Audio103508 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean isCompatible;
        RepeatMode repeatMode;
        PlaylistMode shuffleMode;
        String action = intent.getAction();
        if ("com.mivoro.soundeffect.Audio103508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before activity.playlist is replaced: true when the service has no playlist
            // or its playlist contains the current one's items, so a service playing another
            // playlist keeps it.
            isCompatible = (this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || this.activity.audioService.getPlaylist().containsItemsOf(this.activity.playlist));
            // Modes come from preferences, so the user's last choice wins over whatever the loaded
            // playlist stored.
            repeatMode = this.activity.getRepeatMode();
            shuffleMode = this.activity.getShuffleMode();
            // The manager publishes its result through a static field rather than the intent; a
            // null result leaves the current playlist and screen as they are.
            Playlist newPlaylist = Audio103508_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(shuffleMode);
                // Hands the playlist to the service while keeping the service's current track
                // index and player state where it can be matched.
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                // Writes the playlist, with the reapplied modes, back to the same JSON file
                // through the manager.
                this.activity.savePlaylist();
                if (isCompatible)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.applyPlaylist();
                }
                this.activity.updatePlaybackUi();
                // updatePlaybackUi does not blink the time label, so a paused service on this
                // playlist restarts the blink here.
                if ((this.activity.audioService != null) && this.activity.isPlayingPlaylist())
                {
                    PlayerState offlineState = this.activity.audioService.getPlayerState();
                    if ((offlineState == PlayerState.Paused) && (this.activity.progressIndicator != null)) {
                        this.activity.progressIndicator.startBlinking();
                    }
                }
            }
        }
        else if ("com.mivoro.soundeffect.Audio103508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // With no usable saved copy, the playlist is rebuilt from resources, and that
            // expansion later arrives as PLAYLIST_EXPANDED.
            this.activity.expandPlaylist();
        }
        else if ("com.mivoro.soundeffect.Audio103508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            isCompatible = (this.activity.audioService != null) && ((this.activity.audioService.getPlaylist() == null) || this.activity.audioService.getPlaylist().containsItemsOf(this.activity.playlist));
            repeatMode = this.activity.getRepeatMode();
            shuffleMode = this.activity.getShuffleMode();
            Playlist newPlaylist = Audio103508_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(shuffleMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                if (isCompatible)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.applyPlaylist();
                }
            }
            // The spinner is hidden even when the manager returned no playlist, so it cannot stay
            // spinning.
            this.activity.hideRefreshSpinner();
        }
        else if ("com.mivoro.soundeffect.Audio103508.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
            // nothing to do once the playlist is saved
        }
        else if ("com.mivoro.soundeffect.Audio103508.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String value = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
            if (value != null)
            {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus;
                // only an expansion error changes the screen.
                PlaylistStatus status = PlaylistStatus.valueOf(value);
                switch (status)
                {
                    case ERROR_EXPANDING:
                        {
                            this.activity.hideRefreshSpinner();
                            break;
                        }
                    default:
                        {
                            break;
                        }
                }
            }
        }
    }
}
