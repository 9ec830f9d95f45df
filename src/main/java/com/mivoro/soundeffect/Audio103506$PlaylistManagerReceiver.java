package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity.
 */
public class Audio103506$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio103506 activity;

    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if("com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
        {
            // Computed before the activity's playlist is replaced, so it compares the service
            // playlist with the old one.
            boolean flag1 = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
            RepeatMode repeatmode1 = activity.getRepeatMode();
            PlaylistMode playlistmode = activity.getPlaylistMode();
            Playlist playlist1 = Audio103506_PlaylistManager.getCurrentPlaylist();
            if(playlist1 != null)
            {
                activity.playlist = playlist1;
                // The saved repeat and shuffle modes override whatever the loaded playlist
                // carried.
                activity.playlist.setRepeatMode(repeatmode1);
                activity.playlist.setPlaylistMode(playlistmode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();
                // A loaded playlist is written back at once. Expanded ones are saved by the
                // manager itself.
                activity.savePlaylistFile();
                if(flag1)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
                activity.updateSeekBar();
                if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused)
                    activity.startTimeBlinking();
            }
        } else
        if("com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
        {
            // With no saved playlist to load, it is rebuilt from the resource arrays.
            activity.expandPlaylist();
        } else
        if("com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
        {
            boolean flag = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().containsItemsOf(activity.playlist));
            RepeatMode repeatmode = activity.getRepeatMode();
            PlaylistMode playlistmode = activity.getPlaylistMode();
            Playlist playlist = Audio103506_PlaylistManager.getCurrentPlaylist();
            if(playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatmode);
                activity.playlist.setPlaylistMode(playlistmode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateIndicators();
                if(flag)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
            }
            // The spinner is hidden even when no playlist came back.
            activity.hideRefreshSpinner();
        } else
        if(!"com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                && "com.mivoro.soundeffect.Audio103506.PlaylistManager.broadcast.ERROR".equals(s))
        {
            // Reached only for ERROR broadcasts; PLAYLIST_SAVED falls through with no effect. A
            // status that is not a PlaylistStatus name makes valueOf throw.
            String status = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
            if(status != null)
            {
                PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                switch(playliststatus)
                {
                case ERROR_EXPANDING:
                    activity.hideRefreshSpinner();
                    break;
                default:
                    break;
                }
            }
        }
    }

    public Audio103506$PlaylistManagerReceiver(Audio103506 activity)
    {
        super();
        this.activity = activity;
    }
}
