package com.mivoro.soundeffect;

final class AudioLoadListener implements TrackLoadListener {
    final Audio103506 audio;
    final AudioItem item;

    AudioLoadListener(Audio103506 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata2 trackData) {
        Audio103506.showTrackInfo(this.audio, this.item, trackData);
    }

    @Override
    public final void onLoadError(String badUrl, int errorCount) {
        String message = "onError: " + errorCount + " for: " + badUrl;
        switch (errorCount) {
            case -1:
            case -3:
                this.audio.lastBadHtml = badUrl;
                return;
            default:
                return;
        }
    }
}
