/*
 * Receives the result of loading stream info for one Audio103522 item. Success hands the item and
 * metadata to showTrackInfo, and some failures keep the source text.
 */
package com.mivoro.soundeffect;

final class Audio103522StreamInfoCallback implements TrackLoadListener5 {
    final Audio103522 audio;
    /**
     * The item the request was made for, kept so the result is paired with it when it arrives.
     */
    final AudioItem item;
    
    Audio103522StreamInfoCallback(Audio103522 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackReady(StreamMetadata trackData) {
        this.audio.showTrackInfo(this.item, trackData);
    }
    
    @Override
    public final void onError(String source, int error) {
        // Error codes -3 and -1 record the source in lastPageHtml; every other code is ignored.
        switch (error) {
            case -3:
            case -1:
                this.audio.lastPageHtml = source;
                break;
            default:
                break;
        }
    }
}
