package com.mivoro.soundeffect;

final class AudioPlaylistTrackRunnable implements Runnable {
    final Audio103520 activity;
    final AudioItem item;

    AudioPlaylistTrackRunnable(Audio103520 audioPlaylist, AudioItem audioItem) {
        this.activity = audioPlaylist;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same flow as the info callback, but with no lookup result.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.releaseInfoTask();
        // Only title and URL come from the item, and artist, album, year and shoutcast are blank.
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
