/*
 * Reacts to the playlist manager's results for the list screen. A loaded or expanded playlist
 * replaces the activity's playlist, takes the shuffle and repeat modes stored in preferences, is
 * handed to the audio service and shown in the list. When no playlist could be loaded, one is
 * built by expanding. Only a loaded playlist is saved back to file, and the refresh spinner is
 * hidden once expanding ends or fails.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio103506$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio103506 activity;

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before the activity's playlist is swapped. It is true when the service has
            // no playlist or still plays the old one, and only then is the new playlist also
            // pushed to the service directly.
            boolean updateService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
            // Modes are read before the swap and written onto the new playlist, so the user's
            // shuffle and repeat choices carry over.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            // The manager publishes its result through a static slot. A null there leaves the
            // screen as it was.
            Playlist playlist = Audio103506_PlaylistManager.getCurrentPlaylist();
            if(playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();
                activity.savePlaylistFile();
                if(updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
                activity.updateSeekBar();
                // The seek bar rebuild stops nothing, so a paused service gets its clock blinking
                // again here.
                if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused)
                    activity.startTimeBlinking();
            }
        } else
        if("com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // With no saved playlist to load, the playlist is built from resources by expanding.
            // That result comes back as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        } else
        if("com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean updateService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = Audio103506_PlaylistManager.getCurrentPlaylist();
            if(playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();
                if(updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
            }
            // Hidden even when the manager has no playlist, so the spinner started by
            // expandPlaylist ends with this broadcast.
            activity.hideRefreshSpinner();
        } else
        if(!"com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // Only the ERROR action reaches this branch; PLAYLIST_SAVED matches none of the tests
            // and changes nothing.
            String status = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
            if(status != null)
            {
                // valueOf throws on a status name that is not a PlaylistStatus constant.
                PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                switch(playliststatus)
                {
                // Only a failed expansion clears the spinner; other error statuses leave the
                // screen unchanged.
                case ERROR_EXPANDING:
                    activity.hideRefreshSpinner();
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Called from the activity's onStart, which registers the receiver for the five playlist
     * manager actions.
     */
    public Audio103506$PlaylistManagerReceiver(Audio103506 activity)
    {
        super();
        this.activity = activity;
    }
}
