/*
 * Applies the playlist manager's results to the activity: a loaded or expanded playlist replaces
 * the activity's list, keeps the activity's shuffle and repeat modes, is handed to the audio
 * service, and refreshes the list and indicators. PLAYLIST_NOT_LOADED falls back to asking the
 * manager to expand the playlist, and an expansion error only hides the spinner. The new playlist
 * is fetched from the manager's static current playlist rather than from the intent.
 * updateAudioService reconciles the new list with whatever the service is playing so the service's
 * current track survives the swap.
 */
package com.mivoro.soundeffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the playlist manager and updates the activity.
 */
public class Audio103520$PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Owning activity; its playlist field is replaced here and its audioService is read.
     */
    final Audio103520 activity;

    public Audio103520$PlaylistManagerReceiver(Audio103520 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();   
        if ("com.mivoro.soundeffect.Audio103520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {            
            // Computed before activity.playlist is replaced, so it tells whether the service was
            // playing the old list. A service with no playlist also counts as playing it.
            boolean currentPlaylistPlaying = activity.audioService != null 
                    && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().containsItemsOf(activity.playlist)); 
            //save current modes for the new playlist
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode shuffleMode = activity.getPlaylistMode();     
            // The manager publishes its result through this static, and the same static is set by
            // the activity's savePlaylist and expandPlaylist before they start the manager.
            Playlist loadedPlaylist = Audio103520_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                // Modes come from the activity's preferences, so the user's current choice
                // overrides whatever the loaded file held.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(shuffleMode);
                updateAudioService(activity, activity.audioService, activity.playlist);
                activity.populateList(activity.getListView());
                activity.updateIndicators();
                // Writes the freshly loaded list back through the manager. savePlaylist also
                // resets the manager's static current playlist to this list.
                activity.savePlaylist();
                // If the service was playing the old list, it is given the new one and told to
                // apply it. Otherwise the service's own list is left as updateAudioService set it.
                if (currentPlaylistPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
                activity.refreshPlaybackUi();
                // A paused service playing this list gets the blinking time back, because
                // refreshPlaybackUi does not start it.
                if ((activity.audioService != null && activity.isPlayingPlaylist() 
                        && activity.audioService.getPlayerState() == PlayerState.Paused)) {
                    activity.startTimeBlinking();
                }
            }
        } else if ("com.mivoro.soundeffect.Audio103520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing could be loaded, so the playlist is rebuilt from resources; expandPlaylist
            // shows the spinner until EXPANDED or an expansion error arrives.
            activity.expandPlaylist();            
        } else if ("com.mivoro.soundeffect.Audio103520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same as the loaded case, except that no save is sent here: expandPlaylist already
            // asks the manager to save after expanding.
            boolean currentPlaylistPlaying = activity.audioService != null 
                    && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().containsItemsOf(activity.playlist)); 
            //save current modes for the new playlist
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();                                    
            Playlist expandedPlaylist = Audio103520_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                updateAudioService(activity, activity.audioService, activity.playlist);    
                activity.populateList(activity.getListView());
                activity.updateIndicators();
                if (currentPlaylistPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.applyPlaylist();
                }
            } 
            // Hidden even when no playlist was published, so the spinner never outlives the
            // expansion.
            activity.hideProgressIndicator();
        } else if ("com.mivoro.soundeffect.Audio103520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	//nothing to do
        } else if ("com.mivoro.soundeffect.Audio103520.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusStr = intent.getStringExtra("com.mivoro.soundeffect.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
                // valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
                // name. Only ERROR_EXPANDING has an effect.
                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideProgressIndicator();
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /** Hand the new playlist to the service, keeping the service's current track */
    private static void updateAudioService(Audio103520 activity, AudioService playerService, Playlist localCurrentPlaylist) {
        // Nothing happens without a service or a new list. When the service has no playlist, the
        // new one is simply handed over with its own current index.
        if (playerService != null && localCurrentPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist(); 
            if (servicePlaylist != null) {                
                Playlist.verifyState();
                // Both callers pass activity.playlist as localCurrentPlaylist, so this compares
                // the service's list with the new one. Equal lists skip the index search and only
                // copy the player state.
                if (!servicePlaylist.isEqualTo(activity.playlist)) {
                    // If the service's list does not contain the new list's items, the method
                    // returns before calling setPlaylist, and the service keeps its own list.
                    if (!servicePlaylist.containsItemsOf(localCurrentPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when it points at the item the service is
                    // actually playing. Otherwise that item is looked up in the new list, first by
                    // indexOf and then by URL. Example: the service's index is 3 but its current
                    // item sits at 5 in the new list, so index becomes 5. If there is no current
                    // item, index becomes -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem item = playerService.getCurrentItem();
                        if (item != null) {
                            index = localCurrentPlaylist.indexOf(item);
                            if (index == -1) {
                                index = localCurrentPlaylist.indexOfUrl(item.getUrl());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1, leaves the new list's own
                    // current index unchanged.
                    if (localCurrentPlaylist.isValidIndex(index)) {
                        localCurrentPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state so that the new list reports the same playing
                // or paused state.
                localCurrentPlaylist.setPlayerState(playerService.getPlayerState());
            }
            playerService.setPlaylist(localCurrentPlaylist);
            playerService.applyPlaylist();
        }
    }
}
