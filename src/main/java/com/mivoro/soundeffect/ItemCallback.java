/*
 * Passes a finished track load to the activity's showTrackInfo together with the item it was built
 * for. On failure it stores the source in lastBadHtml for codes -3 and -1.
 */
package com.mivoro.soundeffect;

final class ItemCallback implements TrackLoadListener5 {
   final Audio103511 activity;
   final AudioItem item;

   ItemCallback(Audio103511 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   public final void onTrackReady(StreamMetadata metadata) {
      this.activity.showTrackInfo(this.item, metadata);
   }

   public final void onError(String source, int code) {
      String message = "onError: " + code + " for: " + source;
      // Codes -3 and -1 share one store. Every other code leaves the activity unchanged.
      switch(code) {
      case -3:
      case -1:
         this.activity.lastBadHtml = source;
      default:
      }
   }
}
