/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast. Because Toast needs a Looper
 * thread, this must run on one, such as the UI thread.
 */
package com.mivoro.soundeffect;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
   final Audio103511 activity;

   TrackInfoErrorTask(Audio103511 activity) {
      this.activity = activity;
   }

   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
