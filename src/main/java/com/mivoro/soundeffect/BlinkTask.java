package com.mivoro.soundeffect;

import android.view.View;

final class BlinkTask implements Runnable {
   final Audio103512 activity;

   BlinkTask(Audio103512 activity) {
      this.activity = activity;
   }

   /**
    * Toggles the time view: blinkVisible true makes it VISIBLE (0), false INVISIBLE (4) keeping
    * its layout space; then flips the flag.
    */
   public final void run() {
      boolean visible = false;
      if(this.activity.timeCurrentView != null) {
         if(this.activity.blinkVisible) {
            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
         } else {
            this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
         }

         if(!this.activity.blinkVisible) {
            visible = true;
         }

         this.activity.blinkVisible = visible;
      }

   }
}
