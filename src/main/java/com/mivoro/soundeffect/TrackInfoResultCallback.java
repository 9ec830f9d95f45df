/*
 * Turns a finished track-info fetch for one item on Audio103522 into the open info dialog. It
 * closes dialog 3 and clears the pending item. It fills title, artist, album, year and description
 * from the item and the returned tags, resets the scroll position, drops the finished task and
 * shows dialog 2.
 */
package com.mivoro.soundeffect;

final class TrackInfoResultCallback implements TrackInfoCallback8 {
    final Audio103522 audio;
    final AudioItem item;
    
    TrackInfoResultCallback(Audio103522 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataResult(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoItem = null;
        // Title and description always come from the item, not from the tags.
        this.audio.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year instead of keeping the previous track's
        // values.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.getArtist();
            this.audio.trackInfoAlbum = trackInfo.getAlbum();
            this.audio.trackInfoYear = trackInfo.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Cleared so that Shoutcast text left from an earlier stream is not shown beside these
        // tags.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.getDescription();
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // The fetch has ended, so nothing is left for a screen to cancel.
        this.audio.trackInfoTask = null;
        this.audio.showDialog(2);
    }
}
