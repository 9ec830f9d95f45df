package com.mivoro.soundeffect;

/**
 * Shows dialog 2 when only the item's title and url are known. Every other field is blanked.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio103499 activity;
    final AudioItem item;

    TrackInfoRunnable(final Audio103499 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Here the task is released before the fields are reset, which is the reverse of the order
        // in TrackInfoCallback.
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
