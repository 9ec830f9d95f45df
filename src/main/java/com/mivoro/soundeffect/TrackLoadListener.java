/*
 * Forwards loaded stream metadata for one item to the activity, and on error codes -3 or -1
 * records the failing source in lastBad7Html.
 */
package com.mivoro.soundeffect;

final class TrackLoadListener implements TrackLoadListener5 {
    final Audio103498 audio;
    final AudioItem item;
    
    TrackLoadListener(Audio103498 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackReady(StreamMetadata trackData) {
        this.audio.postTrackInfo(this.item, trackData);
    }
    
    @Override
    public final void onError(String source, int error) {
        String message = "onError: " + error + " for: " + source;
        // Any other error code changes nothing.
        switch (error) {
            case -3:
            case -1:
                this.audio.lastBad7Html = source;
                break;
            default:
                break;
        }
    }
}
