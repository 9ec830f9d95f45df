/*
 * Seeks the audio service when the user drags the activity's seek bar and keeps the current-time
 * label in step with the thumb.
 */
package com.mivoro.soundeffect;

import android.widget.SeekBar;

final class PlaybackSeekBarListener implements SeekBar.OnSeekBarChangeListener {
   final Audio103512 activity;

   PlaybackSeekBarListener(Audio103512 activity) {
      this.activity = activity;
   }

   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Changes made by setProgress arrive with fromUser false and are ignored, so timer updates
      // never turn into seeks.
      if(fromUser && this.activity.audioService != null) {
         // The service only seeks while isPlayingPlaylist holds, but the label follows the drag
         // either way.
         if(this.activity.isPlayingPlaylist()) {
            this.activity.audioService.seekTo(progress);
         }

         this.activity.setTimeCurrent(TimeFormatter.format(progress));
      }

   }

   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
