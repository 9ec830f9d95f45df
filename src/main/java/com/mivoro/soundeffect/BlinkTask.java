package com.mivoro.soundeffect;

final class BlinkTask implements Runnable {
   final Audio103512 activity;

   BlinkTask(Audio103512 activity) {
      this.activity = activity;
   }

   /**
    * Toggles the time view: pendingRestore true makes it VISIBLE (0), false INVISIBLE (4) keeping
    * its layout space; then flips the flag.
    */
   public final void run() {
      boolean visible = false;
      if(this.activity.currentTimeView != null) {
         if(this.activity.pendingRestore) {
            this.activity.currentTimeView.setVisibility(0);
         } else {
            this.activity.currentTimeView.setVisibility(4);
         }

         if(!this.activity.pendingRestore) {
            visible = true;
         }

         this.activity.pendingRestore = visible;
      }

   }
}
