/*
 * Scrolls the given ScrollView to the activity's infoScrollY with x fixed at 0. The field is read
 * when run, so the latest stored offset is used.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

final class ScrollToTrackRunnable implements Runnable {
   final Audio103510 activity;
   final ScrollView scrollView;

   ScrollToTrackRunnable(Audio103510 activity, ScrollView scrollView) {
      this.activity = activity;
      this.scrollView = scrollView;
   }

   public final void run() {
      this.scrollView.scrollTo(0, this.activity.infoScrollY);
   }
}
