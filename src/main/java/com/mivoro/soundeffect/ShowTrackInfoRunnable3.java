package com.mivoro.soundeffect;

final class ShowTrackInfoRunnable3 implements Runnable {
   final Audio103511 activity;
   final AudioItem item;

   ShowTrackInfoRunnable3(Audio103511 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Shows dialog 2 with only title and description from the item; artist, album, year and shoutcast
    * are blanked so a previous track's values don't remain.
    */
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.releaseInfoTask();
      this.activity.trackInfoTitle = this.item.getTitle();
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.getDescription();
      this.activity.prepareTrackInfoDialog();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
