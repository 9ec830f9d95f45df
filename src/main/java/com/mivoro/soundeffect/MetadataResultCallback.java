package com.mivoro.soundeffect;

final class MetadataResultCallback implements TrackInfoCallback8 {
    final Audio103498 audio;
    final AudioItem item;
    
    MetadataResultCallback(Audio103498 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataResult(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio103498.access$5000(this.audio);
        // Title and description always come from the item, not from the tags.
        this.audio.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year instead of keeping the previous track's
        // values.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.getArtist();
            this.audio.trackInfoAlbum = trackInfo.getAlbum();
            this.audio.trackInfoYear = trackInfo.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.getDescription();
        Audio103498.access$4600(this.audio);
        this.audio.showingTrackInfo = true;
        Audio103498.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
