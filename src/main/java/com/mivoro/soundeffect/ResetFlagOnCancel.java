/*
 * Clears the activity's showingTrackInfo flag when the dialog it listens to is cancelled, for
 * example by the back key.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class ResetFlagOnCancel implements DialogInterface.OnCancelListener {
   final Audio103510 activity;

   ResetFlagOnCancel(Audio103510 activity) {
      this.activity = activity;
   }

   public final void onCancel(DialogInterface dialog) {
      this.activity.showingTrackInfo = false;
   }
}
