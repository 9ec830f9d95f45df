/*
 * Passes the result of loading track data for one AudioItem to its Audio103506 screen. Ready
 * metadata goes to showTrackInfo, and some error codes record the URL that failed.
 */
package com.mivoro.soundeffect;

final class AudioLoadListener implements TrackLoadListener5 {
    final Audio103506 audio;
    final AudioItem item;

    AudioLoadListener(Audio103506 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackReady(StreamMetadata trackData) {
        this.audio.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onError(String badUrl, int errorCount) {
        String message = "onError: " + errorCount + " for: " + badUrl;
        // Only codes -1 and -3 store the URL in lastBadHtml; every other code changes nothing.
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
