package com.mivoro.soundeffect;

final class ShowTrackRunnable implements Runnable {
    final Audio103507 audio;
    final AudioItem item;
    final TrackMetadata2 trackData;

    ShowTrackRunnable(Audio103507 audio2, AudioItem audioItem,
            TrackMetadata2 trackMetadata2) {
        this.audio = audio2;
        this.item = audioItem;
        this.trackData = trackMetadata2;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio103507.postMetadata(this.audio, this.item, this.trackData);
        Audio103507.prepareInfoView(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Audio103507.startCaching(this.audio, this.item.getKey());
    }
}
