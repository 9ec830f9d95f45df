package com.mivoro.soundeffect;

/**
 * Opens the track info dialog with only title and source set. Artist, album, year and shoutcast
 * are always empty.
 */
final class TrackInfoFallback implements Runnable {
    final Audio103512 activity;
    final AudioItem item;

    TrackInfoFallback(Audio103512 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // The loading dialog (3) goes before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio103512.resetTrackInfo(this.activity);
        Audio103512.resetLoadingState(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoSource = this.item.getSourceUrl();
        Audio103512.prepareTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
