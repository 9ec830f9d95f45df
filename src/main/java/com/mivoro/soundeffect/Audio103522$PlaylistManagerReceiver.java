/*
 * Reacts to the playlist manager service's broadcasts about loading, expanding, saving and errors
 * by swapping the activity's playlist and resyncing the audio service. The loaded and expanded
 * paths both take the list from Audio103522_PlaylistManager.getCurrentPlaylist(), carry over the
 * activity's stored repeat and shuffle modes, hand it to the service through syncServicePlaylist,
 * rebuild the list view and refresh the mode indicators. A not-loaded broadcast calls
 * expandPlaylist, whose result comes back here as the expanded broadcast, so the load-then-expand
 * chain runs through this receiver. The expanded and expansion-error paths both hide the refresh
 * spinner that expandPlaylist shows.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for Audio103522_PlaylistManager intents.
 */  
public class Audio103522$PlaylistManagerReceiver extends BroadcastReceiver  
{
    /**
     * Activity whose playlist field is replaced and whose views are refreshed by these broadcasts.
     */
    final Audio103522 activity;
    
    /**
     * Constructor. 
     */
    public Audio103522$PlaylistManagerReceiver(Audio103522 activity)
    {
        this.activity = activity;
    }
    
    /**
     * <p>Super class method override to handle broadcasts from {@link Audio103522_PlaylistManager}:
     * playlist loaded, not loaded, saved, expanded, or an error occurred.</p>
     */  
    @Override  
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Playlist intents
        if ("com.mivoro.soundeffect.Audio103522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Whether the service was playing this activity's list
            boolean updateAudio = ((activity.audioService != null) && 
                    ((activity.audioService.getPlaylist() == null) || 
                    (activity.audioService.getPlaylist().containsItemsOf(activity.playlist))));
            
            // The modes are read from preferences before the swap because the manager's list may
            // carry other values; they are set on the new list just below. updateAudio above is
            // likewise computed against the old list, before it is replaced.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            
            // The manager keeps the loaded list in static state; null leaves the activity's old
            // list in place and skips everything else in this branch.
            Playlist newPlaylist = Audio103522_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                // Keep common properties
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // syncServicePlaylist selects the service's current track in the new list where it
                // can find it and copies the service's player state onto it.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateModeIndicators();

                // Write new list to disk
                activity.savePlaylist();

                // When updateAudio holds, the new list is handed to the service and applied again,
                // whatever syncServicePlaylist decided.
                if (updateAudio)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
                
                // updateSeekBar re-reads duration and position now that isPlayingPlaylist compares
                // against the new list; a paused player then gets its elapsed-time blink
                // restarted, which updateSeekBar itself doesn't do.
                activity.updateSeekBar();
                
                if ((activity.audioService != null) && 
                        (activity.isPlayingPlaylist()) &&
                        (activity.audioService.getPlayerState() == PlayerState.Paused))
                {
                    activity.startTimeBlink();
                }
            }
        }
        else if ("com.mivoro.soundeffect.Audio103522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No usable saved list, so the list is built from resources instead; expandPlaylist
            // shows the spinner and its result arrives as the expanded broadcast.
            activity.expandPlaylist();
        }
        else if ("com.mivoro.soundeffect.Audio103522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Whether the service was playing this activity's list
            boolean updateAudio = ((activity.audioService != null) && 
                    ((activity.audioService.getPlaylist() == null) || 
                    (activity.audioService.getPlaylist().containsItemsOf(activity.playlist))));
            
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            
            Playlist newPlaylist = Audio103522_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                // Keep common properties
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // Same swap as the loaded path but without a save here, since expandPlaylist
                // already asks the manager to save after expanding.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateModeIndicators();

                if (updateAudio)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
            }
            
            // Done expanding the list, so hide the progress indicator
            activity.hideRefreshProgress();
        }
        else if (!"com.mivoro.soundeffect.Audio103522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivoro.soundeffect.Audio103522.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // Only the ERROR_EXPANDING status acts, by hiding the spinner; PlaylistStatus.valueOf
            // throws for a name the enum lacks, so the sender must put a constant name in the
            // extra.
            String statusString = intent.getStringExtra(
                    "com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                
                switch(status)   
                {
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
