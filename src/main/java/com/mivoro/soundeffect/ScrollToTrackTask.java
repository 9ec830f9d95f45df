/*
 * Scrolls the given ScrollView to the activity's infoScrollY with x fixed at 0. The field is read
 * at run time, not at construction.
 */
package com.mivoro.soundeffect;

import android.widget.ScrollView;

final class ScrollToTrackTask implements Runnable {
   final Audio103511 activity;
   final ScrollView scrollView;

   ScrollToTrackTask(Audio103511 activity, ScrollView scrollView) {
      this.activity = activity;
      this.scrollView = scrollView;
   }

   public final void run() {
      this.scrollView.scrollTo(0, this.activity.infoScrollY);
   }
}
