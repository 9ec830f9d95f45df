/*
 * Receives stream metadata for one AudioItem and passes it, with that item, to the Audio103504
 * screen. For two error codes it keeps the error source on the screen instead.
 */
package com.mivoro.soundeffect;

final class Audio103504StreamInfoCallback implements TrackLoadListener5 {
    final Audio103504 audio;
    final AudioItem item;
    
    Audio103504StreamInfoCallback(Audio103504 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackReady(StreamMetadata trackData) {
        // postTrackInfo gets the item captured at construction, so the metadata stays paired with
        // the track that asked for it.
        this.audio.postTrackInfo(this.item, trackData);
    }
    
    @Override
    public final void onError(String source, int error) {
        // Error codes -3 and -1 record the source in lastMetadataHtml; every other code is ignored.
        switch (error) {
            case -3:
            case -1:
                this.audio.lastMetadataHtml = source;
                break;
            default:
                break;
        }
    }
}
