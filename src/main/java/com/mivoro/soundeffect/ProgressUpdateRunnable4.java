/*
 * Refreshes the activity's seek bar and time label from the service's position and reposts itself
 * while playback continues, giving a once-per-second update loop.
 */
package com.mivoro.soundeffect;

final class ProgressUpdateRunnable4 implements Runnable {
   final Audio103511 activity;

   ProgressUpdateRunnable4(Audio103511 activity) {
      this.activity = activity;
   }

   public final void run() {
      if(this.activity.audioService != null) {
         if(this.activity.seekBar != null) {
            int position = this.activity.audioService.getCurrentPosition();
            // A position of -1 still goes to setProgress, but the label shows 0:00 instead of a
            // formatted -1.
            if(position != -1) {
               this.activity.seekBar.setProgress(position);
               this.activity.setCurrentTime(TimeFormatter.format(position));
            } else {
               this.activity.seekBar.setProgress(position);
               this.activity.setCurrentTime("0:00");
            }

            // The next update is posted through seekUpdater only while playing, so the loop stops
            // when playback stops until something posts it again.
            if(this.activity.audioService.isPlaying()) {
               this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000L);
            }
         } else {
            // Without a seek bar refreshPlaybackUi looks it up again and nothing is reposted.
            this.activity.refreshPlaybackUi();
         }
      }

   }
}
