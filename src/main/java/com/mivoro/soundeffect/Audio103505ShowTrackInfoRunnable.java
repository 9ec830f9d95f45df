/*
 * Runs on the main thread after metadata for an item has been fetched, and swaps Audio103505's
 * progress dialog for the track info dialog. The info fields are filled through showTrackInfo, and
 * the scroll offset is reset so the dialog opens at the top.
 */
package com.mivoro.soundeffect;

final class Audio103505ShowTrackInfoRunnable implements Runnable {
    final Audio103505 audio;
    final AudioItem item;
    final StreamMetadata metadata;
    
    Audio103505ShowTrackInfoRunnable(Audio103505 audio, AudioItem item, StreamMetadata metadata) {
        this.audio = audio;
        this.item = item;
        this.metadata = metadata;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set first, and the
        // dialog listeners clear it again.
        this.audio.removeDialog(3);
        this.audio.showTrackInfo(this.item, this.metadata);
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
