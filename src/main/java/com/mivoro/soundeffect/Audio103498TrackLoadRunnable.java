package com.mivoro.soundeffect;

final class Audio103498TrackLoadRunnable implements Runnable {
    final Audio103498 audio;
    final AudioItem item;
    final StreamMetadata trackData;
    
    Audio103498TrackLoadRunnable(Audio103498 audio, AudioItem item, StreamMetadata trackData) {
        this.audio = audio;
        this.item = item;
        this.trackData = trackData;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set first, and the
        // dialog listeners clear it again.
        this.audio.removeDialog(3);
        Audio103498.access$3200(this.audio, this.item, this.trackData);
        Audio103498.access$4600(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Audio103498.access$4100(this.audio, this.item.getUri());
    }
}
