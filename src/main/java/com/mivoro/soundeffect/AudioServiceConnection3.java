/*
 * Ties an activity to the audio service. On connect it stores the service, sets isBound, refreshes
 * the playback UI, starts the progress indicator blinking if the service is paused, matches the
 * activity's playlist with the service's, and updates the shuffle and repeat indicators from the
 * activity's modes. On disconnect only isBound is cleared, so audioService keeps its last
 * reference.
 */
package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection {
   final Audio103511 activity;

   AudioServiceConnection3(Audio103511 activity) {
      this.activity = activity;
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder whose service is an AudioService, or these casts throw
      // ClassCastException.
      this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.activity.isBound = true;
      this.activity.refreshPlaybackUi();
      this.activity.refreshPlaybackUi();
      // Runs the time blink when the service is already Paused at connect time.
      if(this.activity.audioService.getPlayerState() == PlayerState.Paused) {
         this.activity.progressIndicator.startBlinking();
      }

      if(this.activity.playlist != null && this.activity.audioService != null) {
         Playlist servicePlaylist = this.activity.audioService.getPlaylist();
         // Example: if the activity holds list A and the service holds a non-empty list B, and
         // A.isEqualTo(B) is true, the activity switches to B. If it is false, each keeps its own
         // list and nothing more is done in this branch.
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            if(this.activity.playlist.isEqualTo(servicePlaylist)) {
               this.activity.playlist = servicePlaylist;
               this.activity.audioService.applyPlaylist();
               this.activity.audioService.setChangingPlayer(Audio103511.changingPlayer);
               PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            // A null or empty service playlist takes the activity's list. Both branches then call
            // applyPlaylist and pass the shared static changingPlayer value.
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.applyPlaylist();
            this.activity.audioService.setChangingPlayer(Audio103511.changingPlayer);
         }

         // needsRefresh is used up by one bindPlaylistToList call.
         if(this.activity.needsRefresh) {
            this.activity.bindPlaylistToList(this.activity.getListView());
            this.activity.needsRefresh = false;
         }
      }

      this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
      this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
   }

   public final void onServiceDisconnected(ComponentName name) {
      this.activity.isBound = false;
   }
}
