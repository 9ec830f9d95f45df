package com.mivoro.soundeffect;

final class PlayTrackTask implements Runnable {
   final Audio103512 activity;
   final AudioItem item;
   final StreamMetadata callback;

   PlayTrackTask(Audio103512 activity, AudioItem item, StreamMetadata callback) {
      this.activity = activity;
      this.item = item;
      this.callback = callback;
   }

   /**
    * Swaps dialog 3 for dialog 2; showingTrackInfo is set before showDialog(2), and isNewMetadata
    * gets the item's key last.
    */
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.applyTrackInfo(this.item, this.callback);
      this.activity.prepareTrackInfoDialog();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      this.activity.isNewMetadata(this.item.getUrl());
   }
}
