package com.mivoro.soundeffect;

/**
 * Shows the info dialog without tags: the item's title and description, with every tag field
 * blanked so no previous track's values remain.
 */
final class Audio103498TrackInfoFallback implements Runnable {
    final Audio103498 audio;
    final AudioItem item;
    
    Audio103498TrackInfoFallback(Audio103498 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio103498.access$5000(this.audio);
        Audio103498.access$5300(this.audio);
        this.audio.trackInfoTitle = item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.getDescription();
        Audio103498.access$4600(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
