/*
 * Clears the activity's showingTrackInfo flag when any button of the dialog it listens to is
 * clicked.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class ResetFlagOnClick implements DialogInterface.OnClickListener {
   final Audio103510 activity;

   ResetFlagOnClick(Audio103510 activity) {
      this.activity = activity;
   }

   public final void onClick(DialogInterface dialog, int which) {
      this.activity.showingTrackInfo = false;
   }
}
