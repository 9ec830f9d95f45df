/*
 * Clears the activity's showingTrackInfo flag when the dialog it listens to is cancelled, for
 * example by the back key.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class ClearFlagOnCancel implements DialogInterface.OnCancelListener {
   final Audio103511 activity;

   ClearFlagOnCancel(Audio103511 activity) {
      this.activity = activity;
   }

   public final void onCancel(DialogInterface dialog) {
      this.activity.showingTrackInfo = false;
   }
}
