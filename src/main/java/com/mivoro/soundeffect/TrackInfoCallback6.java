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
    * cleared, title and description come from the item, and showingTrackInfo is set before
    * showDialog(2).
    */
   public final void onMetadataResult(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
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
      this.activity.trackInfoDescription = this.item.getDescription();
      this.activity.prepareTrackInfoDialog();
      this.activity.showingTrackInfo = true;
      this.activity.releaseInfoTask();
      this.activity.showDialog(2);
   }
}
