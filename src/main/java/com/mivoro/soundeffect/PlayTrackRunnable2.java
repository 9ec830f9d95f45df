package com.mivoro.soundeffect;

final class PlayTrackRunnable2 implements Runnable {
   final Audio103511 activity;
   final AudioItem item;
   final StreamMetadata callback;

   PlayTrackRunnable2(Audio103511 activity, AudioItem item, StreamMetadata callback) {
      this.activity = activity;
      this.item = item;
      this.callback = callback;
   }

   /**
    * Swaps dialog 3 for dialog 2; showingTrackInfo is set before showDialog(2), and hasNewHtml
    * gets the item's key last.
    */
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.setTrackInfo(this.item, this.callback);
      this.activity.prepareTrackInfoDialog();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      this.activity.hasNewHtml(this.item.getUrl());
   }
}
