/*
 * Clears the activity's showingTrackInfo flag when any button of the dialog it listens to is
 * clicked.
 */
package com.mivoro.soundeffect;

import android.content.DialogInterface;

final class ClearFlagOnClick implements DialogInterface.OnClickListener {
   final Audio103511 activity;

   ClearFlagOnClick(Audio103511 activity) {
      this.activity = activity;
   }

   public final void onClick(DialogInterface dialog, int which) {
      this.activity.showingTrackInfo = false;
   }
}
