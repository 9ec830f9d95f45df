package com.mivoro.soundeffect;

final class ShowTrackInfoRunnable3 implements Runnable {
   final Audio103511 activity;
   final AudioItem item;

   ShowTrackInfoRunnable3(Audio103511 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Shows dialog 2 with only title and source from the item; artist, album, year and shoutcast
    * are blanked so a previous track's values don't remain.
    */
   public final void run() {
      this.activity.removeDialog(3);
      Audio103511.access$5000(this.activity);
      Audio103511.access$5300(this.activity);
      this.activity.trackInfoTitle = this.item.getTitle();
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoSource = this.item.getSource();
      Audio103511.access$4600(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
