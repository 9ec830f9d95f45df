/*
 * Shows the result of a TrackInfo lookup for one AudioItem on Audio103507. Title and description
 * come from the item, artist, album and year from the result, and shoutcast is always empty.
 * Dialog 3 is removed first and dialog 2 is shown last.
 */
package com.mivoro.soundeffect;

final class TrackInfoCallback22 implements TrackInfoCallback8 {
    final Audio103507 audio;
    final AudioItem item;

    TrackInfoCallback22(Audio103507 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataResult(TrackInfo trackData) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        Audio103507 audio2 = this.audio;
        audio2.trackInfoTitle = this.item.getTitle();
        // A null result leaves artist, album and year as empty strings, so the dialog still opens
        // with only the title and description.
        if (trackData != null) {
            audio2 = this.audio;
            audio2.trackInfoArtist = trackData.getArtist();
            audio2 = this.audio;
            audio2.trackInfoAlbum = trackData.getAlbum();
            audio2 = this.audio;
            audio2.trackInfoYear = trackData.getYear();
        } else {
            audio2 = this.audio;
            String str = "";
            audio2.trackInfoArtist = str;
            audio2 = this.audio;
            audio2.trackInfoAlbum = str;
            audio2 = this.audio;
            audio2.trackInfoYear = str;
        }
        audio2 = this.audio;
        audio2.trackInfoShoutcast = "";
        audio2 = this.audio;
        audio2.trackInfoDescription = this.item.getDescription();
        this.audio.prepareTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        // releaseInfoTask runs here after the fields are assigned. ShowTrackInfoRunnable2 calls it
        // before assigning them, so keep this order in mind when changing either.
        this.audio.releaseInfoTask();
        this.audio.showDialog(2);
    }
}
