/*
 * Opens the track info dialog with only the item's title and description filled, and artist,
 * album, year and shoutcast set empty. Dialog 3 is removed, old info cleared and the info task
 * released before any field is written; the dialog is then prepared, marked showing and shown as
 * dialog 2.
 */
package com.mivoro.soundeffect;

final class TrackInfoFallbackB implements Runnable {
    final Audio103513 activity;
    final AudioItem item;

    TrackInfoFallbackB(Audio103513 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.releaseInfoTask();
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
