package com.mivoro.soundeffect;

final class TrackInfoCallback6 implements TrackInfoCallback8 {
   final Audio103511 activity;
   final AudioItem item;

   TrackInfoCallback6(Audio103511 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * A null info blanks artist, album and year so earlier values don't linger; shoutcast is always
    * cleared, title and source come from the item, and showingTrackInfo is set before
    * showDialog(2).
    */
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio103511.access$5000(this.activity);
      this.activity.trackInfoTitle = this.item.getTitle();
      if(info != null) {
         this.activity.trackInfoArtist = info.getArtist();
         this.activity.trackInfoAlbum = info.getAlbum();
         this.activity.trackInfoYear = info.getYear();
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoSource = this.item.getSource();
      Audio103511.access$4600(this.activity);
      this.activity.showingTrackInfo = true;
      Audio103511.access$5300(this.activity);
      this.activity.showDialog(2);
   }
}
