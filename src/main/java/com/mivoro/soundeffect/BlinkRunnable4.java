package com.mivoro.soundeffect;

import android.view.View;

final class BlinkRunnable4 implements Runnable {
   final Audio103511 activity;

   BlinkRunnable4(Audio103511 activity) {
      this.activity = activity;
   }

   /**
    * Toggles the time view: blinkVisible true makes it VISIBLE (0), false INVISIBLE (4) keeping
    * its layout space; then flips the flag.
    */
   public final void run() {
      boolean visible = false;
      if(this.activity.currentTimeView != null) {
         if(this.activity.blinkVisible) {
            this.activity.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            this.activity.currentTimeView.setVisibility(View.INVISIBLE);
         }

         if(!this.activity.blinkVisible) {
            visible = true;
         }

         this.activity.blinkVisible = visible;
      }

   }
}
