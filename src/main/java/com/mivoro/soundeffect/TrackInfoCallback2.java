/*
 * Shows the result of a TrackInfo lookup for one AudioItem on Audio103506. Title and description
 * come from the item, artist, album and year from the result, and shoutcast is always empty.
 * Dialog 3 is removed first and dialog 2 is shown last.
 */
package com.mivoro.soundeffect;

final class TrackInfoCallback2 implements TrackInfoCallback8 {
    final Audio103506 audio;
    final AudioItem item;

    TrackInfoCallback2(Audio103506 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataResult(TrackInfo trackData) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        Audio103506 audio2 = this.audio;
        audio2.infoTitle = this.item.getTitle();
        // A null result leaves artist, album and year as empty strings, so the dialog still opens
        // with only the title and description.
        if (trackData != null) {
            audio2 = this.audio;
            audio2.infoArtist = trackData.getArtist();
            audio2 = this.audio;
            audio2.infoAlbum = trackData.getAlbum();
            audio2 = this.audio;
            audio2.infoYear = trackData.getYear();
        } else {
            audio2 = this.audio;
            String str = "";
            audio2.infoArtist = str;
            audio2 = this.audio;
            audio2.infoAlbum = str;
            audio2 = this.audio;
            audio2.infoYear = str;
        }
        audio2 = this.audio;
        audio2.infoShoutcast = "";
        audio2 = this.audio;
        audio2.infoDescription = this.item.getDescription();
        this.audio.prepareTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        // releaseInfoTask runs here after the fields are assigned. ShowTrackInfoRunnable calls it
        // before assigning them, so keep this order in mind when changing either.
        this.audio.releaseInfoTask();
        this.audio.showDialog(2);
    }
}
