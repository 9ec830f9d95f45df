/*
 * Links Audio103509 to the bound AudioService and reconciles their playlists when the link comes
 * up. On connect it stores the service, sets serviceConnected, refreshes the seek bar and starts
 * the progress indicator blinking if playback is paused. It then either adopts the service's
 * matching playlist or gives the service the activity's own, and passes on the static
 * changingPlayer value. Last, it runs a list refresh flagged by needsSync and redraws the shuffle
 * and repeat indicators. On disconnect only serviceConnected changes.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final com.mivoro.soundeffect.Audio103509 activity;

    PlaybackServiceConnection(com.mivoro.soundeffect.Audio103509 audio103509) {
        activity = audio103509;
    }

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                com.mivoro.soundeffect.Audio103509 audio103509 = activity;
                // The binder must be a ServiceBinder wrapping an AudioService, otherwise these
                // casts throw ClassCastException.
                com.mivoro.soundeffect.AudioService audioservice = (com.mivoro.soundeffect.AudioService)((com.mivoro.soundeffect.ServiceBinder)ibinder).getService();
                audio103509.audioService = audioservice;
                activity.serviceConnected = true;
                activity.updateSeekBar();
                activity.updateSeekBar();
                // Only the Paused state starts the blink here; other states leave the indicator as
                // it is.
                if(activity.audioService.getPlayerState() == PlayerState.Paused)
                    activity.progressIndicator.startBlinking();
                // audioService was just assigned, so the second test fails only when getService
                // returned null.
                if(activity.playlist != null && activity.audioService != null)
                {
                    Playlist playlist = activity.audioService.getPlaylist();
                    // A non-empty service playlist with the same tracks wins over the activity's
                    // list. If the tracks differ, nothing changes here.
                    if(playlist != null && playlist.size() != 0)
                    {
                        if(activity.playlist.isEqualTo(playlist))
                        {
                            // From here on the activity and the service hold the same Playlist
                            // object, not two equal copies.
                            activity.playlist = playlist;
                            activity.audioService.applyPlaylist();
                            audioservice = activity.audioService;
                            com.mivoro.soundeffect.Audio103509 modeOwner = activity;
                            // changingPlayer is read through the class, so every Audio103509
                            // instance hands the service the same value.
                            audioservice.setChangingPlayer(com.mivoro.soundeffect.Audio103509.changingPlayer);
                            com.mivoro.soundeffect.Audio103509 modeReader = activity;
                            PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                            // With no adapter set yet, only the activity's playlist field is
                            // switched.
                            if(playlistadapter != null)
                                playlistadapter.setPlaylist(playlist);
                        }
                    } else
                    {
                        // The service has no tracks yet: hand it this activity's playlist.
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.applyPlaylist();
                        audioservice = activity.audioService;
                        com.mivoro.soundeffect.Audio103509 modeOwner = activity;
                        audioservice.setChangingPlayer(com.mivoro.soundeffect.Audio103509.changingPlayer);
                    }
                    com.mivoro.soundeffect.Audio103509 modeReader = activity;
                    // Without a playlist this whole step is skipped, and needsSync keeps its value
                    // until a later connect finds one.
                    if(activity.needsSync)
                    {
                        activity.updateListAdapter(activity.getListView());
                        activity.needsSync = false;
                    }
                }
                // This runs on every connect, even when the playlist block was skipped.
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flag is reset; audioService still holds the last service reference.
                activity.serviceConnected = false;
            }
        }
