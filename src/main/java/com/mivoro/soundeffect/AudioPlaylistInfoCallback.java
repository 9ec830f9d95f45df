/*
 * Fills Audio103520's track-info fields for one AudioItem once the metadata lookup returns, then
 * swaps dialog 3 for dialog 2. Title and description always come from the item; artist, album and
 * year come from the result when there is one.
 */
package com.mivoro.soundeffect;

final class AudioPlaylistInfoCallback implements TrackInfoCallback8 {
    final Audio103520 activity;
    final AudioItem item;

    AudioPlaylistInfoCallback(Audio103520 audioPlaylist, AudioItem audioItem) {
        this.activity = audioPlaylist;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataResult(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result gives empty strings for artist, album and year, so the dialog never
        // receives null for these fields.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.getArtist();
            this.activity.trackInfoAlbum = trackInfo.getAlbum();
            this.activity.trackInfoYear = trackInfo.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // trackInfoShoutcast is always blanked on this path, whatever the result holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        // The task is released after showingTrackInfo is set and before showDialog(2).
        this.activity.releaseInfoTask();
        this.activity.showDialog(2);
    }
}
