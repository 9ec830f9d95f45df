/*
 * Shows the Audio103504 info dialog (id 2) for one item and its stream metadata, after taking down
 * dialog 3.
 */
package com.mivoro.soundeffect;

final class Audio103504TrackInfoRunnable implements Runnable {
    final Audio103504 audio;
    final AudioItem item;
    final StreamMetadata streamInfo;
    
    Audio103504TrackInfoRunnable(Audio103504 audio, AudioItem item, StreamMetadata streamInfo) {
        this.audio = audio;
        this.item = item;
        this.streamInfo = streamInfo;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set first, and the
        // dialog listeners clear it again.
        this.audio.removeDialog(3);
        // Fills the dialog's fields before showDialog(2) builds or shows it.
        this.audio.setTrackInfo(this.item, this.streamInfo);
        // Resets the scroll so the new track's text starts at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
