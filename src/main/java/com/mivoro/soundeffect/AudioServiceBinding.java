/*
 * Ties an activity to the audio service. On connect it stores the service, sets serviceConnected,
 * refreshes the seek bar, starts the time blink if the service is paused, matches the activity's
 * playlist with the service's, runs any pending list rebuild and updates the mode icons. On
 * disconnect only the flag changes. Every later step calls through audioService, so it has to be
 * assigned first.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceBinding implements ServiceConnection {
   final Audio103512 activity;

   AudioServiceBinding(Audio103512 activity) {
      this.activity = activity;
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder whose service is an AudioService, or these casts throw
      // ClassCastException.
      this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.activity.serviceConnected = true;
      this.activity.updateSeekBar();
      this.activity.updateSeekBar();
      // Runs the time blink when the service is already Paused at connect time.
      if(this.activity.audioService.getPlayerState() == PlayerState.Paused) {
         this.activity.startTimeBlink();
      }

      if(this.activity.playlist != null && this.activity.audioService != null) {
         Playlist servicePlaylist = this.activity.audioService.getPlaylist();
         // When the service holds a non-empty playlist, the activity adopts it only if isEqualTo
         // matches, so the activity and the adapter end up sharing the service's object. A
         // playlist that doesn't match is left alone and nothing is pushed to the service.
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            if(this.activity.playlist.isEqualTo(servicePlaylist)) {
               this.activity.playlist = servicePlaylist;
               this.activity.audioService.applyPlaylist();
               this.activity.audioService.setChangingPlayer(Audio103512.changingPlayer);
               PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            // A null or empty service playlist is replaced by the activity's own list before it is
            // applied.
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.applyPlaylist();
            this.activity.audioService.setChangingPlayer(Audio103512.changingPlayer);
         }

         // needsRefresh is handled by a single list rebuild here and then cleared, so later
         // connects skip the rebuild.
         if(this.activity.needsRefresh) {
            this.activity.updateListAdapter(this.activity.getListView());
            this.activity.needsRefresh = false;
         }
      }

      this.activity.updateModeIcons();
   }

   /**
    * Only serviceConnected is cleared; audioService keeps its last reference.
    */
   public final void onServiceDisconnected(ComponentName name) {
      this.activity.serviceConnected = false;
   }
}
