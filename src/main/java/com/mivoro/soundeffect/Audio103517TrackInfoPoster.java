/*
 * Main-thread runnable that carries one item and its metadata to the screen. fillTrackInfo writes
 * the info fields, the scroll offset restarts at 0 so the text opens at the top, and
 * showingTrackInfo is raised before dialog 2 is requested.
 */
package com.mivoro.soundeffect;

final class Audio103517TrackInfoPoster implements Runnable {
    final Audio103517 audio;
    final AudioItem item;
    final StreamMetadata trackData;
    
    Audio103517TrackInfoPoster(Audio103517 audio, AudioItem item, StreamMetadata trackData) {
        this.audio = audio;
        this.item = item;
        this.trackData = trackData;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown; the dialog listeners clear
        // showingTrackInfo again.
        this.audio.removeDialog(3);
        this.audio.fillTrackInfo(this.item, this.trackData);
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
