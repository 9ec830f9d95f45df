/*
 * Fills the activity's track info fields from a metadata result, then opens dialog 2 after
 * removing dialog 3. Title and description always come from the stored item; artist, album and
 * year come from the result, or are empty when it is null, and shoutcast is always empty.
 */
package com.mivoro.soundeffect;

final class TrackInfoCallback7 implements TrackInfoCallback8 {
    final Audio103512 activity;
    final AudioItem item;

    TrackInfoCallback7(Audio103512 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Clearing first means any field not assigned below keeps whatever clearTrackInfo leaves
        // in it.
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.getTitle();
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.getArtist();
            this.activity.trackInfoAlbum = trackInfo.getAlbum();
            this.activity.trackInfoYear = trackInfo.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        // The info task is released only after every field is set, just before dialog 2 opens.
        this.activity.releaseInfoTask();
        this.activity.showDialog(2);
    }
}
