/*
 * Runnable that puts a stream's metadata on screen. run passes the item and its StreamMetadata to
 * setTrackInfo on Audio103522, resets the info scroll position to the top, and then opens dialog 2
 * in place of dialog 3.
 */
package com.mivoro.soundeffect;

final class TrackInfoPoster implements Runnable {
    final Audio103522 audio;
    final AudioItem item;
    final StreamMetadata trackData;
    
    TrackInfoPoster(Audio103522 audio, AudioItem item, StreamMetadata trackData) {
        this.audio = audio;
        this.item = item;
        this.trackData = trackData;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set first, and the
        // dialog listeners clear it again.
        this.audio.removeDialog(3);
        this.audio.setTrackInfo(this.item, this.trackData);
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
