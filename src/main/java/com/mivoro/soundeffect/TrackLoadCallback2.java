/*
 * Turns a finished metadata fetch for one item on Audio103517 into the track-info dialog. It
 * closes dialog 3, fills title, tags and description, marks the info as showing, drops the
 * finished task and shows dialog 2.
 */
package com.mivoro.soundeffect;

final class TrackLoadCallback2 implements TrackInfoCallback8 {
    final Audio103517 audio;
    final AudioItem item;
    
    TrackLoadCallback2(Audio103517 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataResult(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        // Cleared first, so the screen no longer holds this item as waiting for its info.
        this.audio.pendingTrackItem = null;
        // Title and description always come from the item; a null result blanks the tags.
        this.audio.trackInfoTitle = item.getTitle();
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.getArtist();
            this.audio.trackInfoAlbum = trackInfo.getAlbum();
            this.audio.trackInfoYear = trackInfo.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Emptied so that no Shoutcast text from an earlier stream appears with these file tags.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.getDescription();
        // Freshly filled info opens at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoTask = null;
        this.audio.showDialog(2);
    }
}
