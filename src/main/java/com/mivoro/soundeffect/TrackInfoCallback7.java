package com.mivoro.soundeffect;

final class TrackInfoCallback7 implements TrackInfoCallback8 {
    final Audio103512 activity;
    final AudioItem item;

    TrackInfoCallback7(Audio103512 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio103512.resetTrackInfo(this.activity);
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
        // This path always empties the shoutcast field.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoSource = this.item.getSourceUrl();
        Audio103512.prepareTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        // Loading state is cleared only after every field is set, just before dialog 2 opens.
        Audio103512.resetLoadingState(this.activity);
        this.activity.showDialog(2);
    }
}
