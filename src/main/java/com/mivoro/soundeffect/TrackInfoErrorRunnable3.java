/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string. Toast needs a
 * Looper thread, such as the UI thread, to run on.
 */
package com.mivoro.soundeffect;

import android.widget.Toast;

final class TrackInfoErrorRunnable3 implements Runnable {
   final Audio103510 activity;

   TrackInfoErrorRunnable3(Audio103510 activity) {
      this.activity = activity;
   }

   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
