package com.mivoro.soundeffect;

/**
 * Opens the track info dialog with only title and source set. Artist, album, year and shoutcast
 * are always empty.
 */
final class TrackInfoFallbackB implements Runnable {
    final Audio103513 activity;
    final AudioItem item;

    TrackInfoFallbackB(Audio103513 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // The loading dialog (3) goes before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio103513.resetTrackInfo(this.activity);
        Audio103513.resetLoadingState(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoSource = this.item.getSourceUrl();
        Audio103513.prepareTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
