package com.mivoro.soundeffect;

/**
 * Fills the track info fields of Audio103499 from a fetched TrackInfo, then shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoCallback8 {
    final Audio103499 activity;
    final AudioItem item;

    TrackInfoCallback(final Audio103499 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.stopListeningForShoutcastUpdates();
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null info still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoUrl = this.item.getUrl();
        this.activity.updateTrackInfoFields();
        this.activity.showingTrackInfo = true;
        // Listening is stopped before the fields are overwritten and restarted only after they are
        // filled and the flag is set.
        this.activity.listenForShoutcastUpdates();
        this.activity.showDialog(2);
    }
}
