/*
 * Result listener for one item's stream metadata fetch. A ready result goes to the activity's
 * showTrackInfo together with the captured item, and an error at most updates lastHtml.
 */
package com.mivoro.soundeffect;

final class Audio103517StreamInfoCallback implements TrackLoadListener5 {
    final Audio103517 audio;
    final AudioItem item;
    
    Audio103517StreamInfoCallback(Audio103517 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackReady(StreamMetadata trackData) {
        this.audio.showTrackInfo(this.item, trackData);
    }
    
    @Override
    public final void onError(String source, int error) {
        // Error codes -3 and -1 record the source in lastHtml; every other code is ignored.
        if (error == -3 || error == -1) {
            this.audio.lastHtml = source;
        }
    }
}
