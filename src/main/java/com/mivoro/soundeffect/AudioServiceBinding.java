package com.mivoro.soundeffect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceBinding implements ServiceConnection {
   final Audio103512 activity;

   AudioServiceBinding(Audio103512 activity) {
      this.activity = activity;
   }

   /**
    * Stores the service, then reconciles playlists: a matching non-empty service playlist replaces
    * ours, a null or empty one is given ours.
    */
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.activity.isBound = true;
      this.activity.refreshPlaybackUi();
      Audio103512.access$4000();
      // Runs access$6800 when the service is already Paused at connect time.
      if(this.activity.audioService.getState() == PlayerState.Paused) {
         Audio103512.access$6800(this.activity);
      }

      if(this.activity.playlist != null && this.activity.audioService != null) {
         Playlist servicePlaylist = this.activity.audioService.getPlaylist();
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            // A non-matching service playlist leaves both sides and the adapter unchanged.
            if(this.activity.playlist.matches(servicePlaylist)) {
               this.activity.playlist = servicePlaylist;
               this.activity.audioService.preparePlaylist();
               this.activity.audioService.applySetting(Audio103512.access$4800());
               Audio103512.access$4800();
               PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.preparePlaylist();
            this.activity.audioService.applySetting(Audio103512.access$4800());
         }

         Audio103512.access$4800();
         // needsRefresh is acted on only when a playlist exists.
         if(this.activity.needsRefresh) {
            Audio103512.access$7600(this.activity);
            Audio103512.access$7700(this.activity);
         }
      }

      // Runs on every connect, even with no playlist.
      Audio103512.access$7100(this.activity);
   }

   /**
    * Only isBound is cleared; audioService keeps its last reference.
    */
   public final void onServiceDisconnected(ComponentName name) {
      this.activity.isBound = false;
   }
}
