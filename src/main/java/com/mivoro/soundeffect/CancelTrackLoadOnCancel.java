/*
 * When its dialog is cancelled while a track task runs, cancels that task with interruption
 * allowed, releases it, clears the gathered track info and removes dialog 3.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class CancelTrackLoadOnCancel implements DialogInterface.OnCancelListener {
   final Audio103510 activity;

   CancelTrackLoadOnCancel(Audio103510 activity) {
      this.activity = activity;
   }

   public final void onCancel(DialogInterface dialog) {
      if(this.activity.currentTask != null) {
         this.activity.currentTask.cancel(true);
         this.activity.releaseInfoTask();
         this.activity.clearTrackInfo();
         // removeDialog means the next showDialog(3) builds the dialog anew.
         this.activity.removeDialog(3);
      }

   }
}
